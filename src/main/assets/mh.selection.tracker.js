/*
 * Text selection in a book page, for the reader: a long touch selects the word under it, the
 * reader's handles move the ends, and each change goes to the reader (window.MHSelectionIntf)
 * with the selection's region and the rectangle for its menu, in page coordinates.
 */
var MH = window.MH || {};
MH.Version = {
	native: null,
	setNativeCodeVesrsion: function (aVersion) { MH.Version.native = aVersion; }
};
MH.SelectionTracker = (function () {
	var range = null;
	var tracking = false;

	function caret(x, y) {
		return document.caretRangeFromPoint ? document.caretRangeFromPoint(x - window.scrollX, y - window.scrollY) : null;
	}

	function report() {
		if (!range || !window.MHSelectionIntf)
			return;
		var rects = range.getClientRects();
		var all = range.getBoundingClientRect();
		var first = rects.length ? rects[0] : all;
		var last = rects.length ? rects[rects.length - 1] : all;
		var region = {
			left: first.left + window.scrollX, top: first.top + window.scrollY,
			right: last.right + window.scrollX, bottom: last.bottom + window.scrollY,
			bottomOffset: Math.round(last.bottom - last.top)
		};
		var menu = {
			left: all.left + window.scrollX, top: all.top + window.scrollY,
			right: all.right + window.scrollX, bottom: all.bottom + window.scrollY,
			scrollX: window.scrollX, scrollY: window.scrollY
		};
		var selection = window.getSelection();
		selection.removeAllRanges();
		selection.addRange(range);
		window.MHSelectionIntf.onSelectionChanged(String(document.body.scrollWidth), String(document.body.scrollHeight),
			range.toString(), JSON.stringify(region), JSON.stringify(menu));
	}

	return {
		enable: function (aOn) { tracking = aOn; },
		onLongTouchAtXY: function (x, y) {
			var at = caret(x, y);
			if (!at || at.startContainer.nodeType !== 3)
				return;
			var text = at.startContainer.data;
			var start = at.startOffset, end = at.startOffset;
			while (start > 0 && /\w/.test(text.charAt(start - 1))) start--;
			while (end < text.length && /\w/.test(text.charAt(end))) end++;
			if (start === end)
				return;
			range = document.createRange();
			range.setStart(at.startContainer, start);
			range.setEnd(at.startContainer, end);
			report();
		},
		onHandlesMovedTo: function (sx, sy, ex, ey, aFinal) {
			var from = caret(sx, sy), to = caret(ex, ey);
			if (!from || !to)
				return;
			range = document.createRange();
			range.setStart(from.startContainer, from.startOffset);
			range.setEnd(to.startContainer, to.startOffset);
			if (range.collapsed) {
				range.setStart(to.startContainer, to.startOffset);
				range.setEnd(from.startContainer, from.startOffset);
				if (window.MHSelectionIntf)
					window.MHSelectionIntf.onHandlesFlipped();
			}
			report();
		},
		clear: function () {
			range = null;
			window.getSelection().removeAllRanges();
		}
	};
})();
window.MH = MH;

function mhInitSelectionTracker(aOn) {
	MH.SelectionTracker.enable(aOn);
}
