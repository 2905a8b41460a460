/*
 * The book's page functions that the reader calls: the selection, highlights, and the notes
 * written in the page. A highlight is an element of class mhHighlight; a note is an element
 * whose id is the note's id and whose data-note holds its text.
 */
function getHtmlSelection() {
	var s = window.getSelection();
	return s && !s.isCollapsed ? s.toString() : '';
}

function highlightToggle4HtmlSelection() {
	var s = window.getSelection();
	if (!s || s.isCollapsed)
		return 'N';
	var mark = document.createElement('span');
	mark.className = 'mhHighlight';
	s.getRangeAt(0).surroundContents(mark);
	s.removeAllRanges();
	return 'Y';
}

function enableRemoveAllHighlights() {
	return document.getElementsByClassName('mhHighlight').length > 0 ? 'Y' : '';
}

var editedNotes = {};

function fetchNClearAnnotations() {
	var out = '';
	for (var id in editedNotes)
		out += '@#' + id + ' ' + editedNotes[id];
	editedNotes = {};
	return out;
}

function getPlainHTML() {
	return '<html>' + document.documentElement.innerHTML + '</html>';
}

function selectAnnotationText() {
	return '';
}
