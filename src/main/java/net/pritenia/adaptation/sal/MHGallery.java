/*
 * Declares what a thumbnail grid and an image viewer ask of a data source, and provides one source
 * backed by a folder of JPEG files. The local provider keeps no list in memory: count, file names
 * and the shifts on add and delete are all worked out from the folder on each call. For that
 * reason the index-named files must stay contiguous from 000. Each successful change sets a flag,
 * which hasChanged reads and clears, and posts the folder path to the UI thread handler.
 */
package net.pritenia.adaptation.sal;

import java.io.File;
import java.io.FileOutputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import net.pritenia.adaptation.elements.MHUtils;

/**
 * The picture gallery of a note: what the grid and the full view ask of their data.
 */
public class MHGallery {

	public interface MHThumbnailsGridDataProviderIntf {
		int thumbsGridCount(Object aCaller);
		ImageView thumbsGridViewAtIndex(Object aCaller, int aIndex);
		boolean thumbsGridDidSelectThumbAtIndex(Object aCaller, int aIndex);
		boolean dismissQuickActionMenu();
	}

	public interface MHThumbnailsDataProviderIntf {
		int count();
		Bitmap thumbNailAtIndex(int aIndex);
		Bitmap imageAtIndex(int aIndex);
		MHUtils.MHColor imageBackgroundColor();
		boolean thumbsHaveBorder();
		MHUtils.MHSize thumbSize();
		int thumbsPerRow();
		int maxAllowedCount();
		boolean hasChanged();
		boolean isReadOnly();
		boolean addImage(Bitmap aImage, int aAtIndex);
		boolean deleteImageAtIndex(int aIndex);
	}

	/**
	 * A note's pictures as JPEG files in a folder, named by their place (000.jpeg, 001.jpeg, ...).
	 * Each change sends message 117 with the folder, which is how the reader learns of it.
	 */
	public static class MHGalleryMutableLocalDataProvider implements MHThumbnailsDataProviderIntf {
		public static final String EXT = ".jpeg";
		private static final int MAX_COUNT = 20;
		private static final float THUMB_SIZE = 85;

		private final File iDir;
		private boolean iChanged = false;

		public MHGalleryMutableLocalDataProvider(String aDirPath) {
			iDir = new File(aDirPath);
		}

		private File fileAt(int aIndex) {
			// Names are three digits, zero-padded: index 7 is 007.jpeg, and from 1000 the name
			// grows to four digits.
			return new File(iDir, String.format("%03d%s", aIndex, EXT));
		}

		@Override
		public int count() {
			// Any name ending in .jpeg counts, whatever its number; a missing folder lists null
			// and counts 0.
			String[] names = iDir.list();
			int n = 0;
			if (names != null)
				for (String s : names)
					if (s.endsWith(EXT))
						n++;
			return n;
		}

		@Override
		public Bitmap thumbNailAtIndex(int aIndex) {
			Bitmap image = imageAtIndex(aIndex);
			if (image == null)
				return null;
			// Scaling gives an 85 by 85 square whatever the picture's shape. The full image is
			// recycled once a copy is made, and kept when createScaledBitmap returned it
			// unchanged.
			Bitmap thumb = Bitmap.createScaledBitmap(image, (int) THUMB_SIZE, (int) THUMB_SIZE, true);
			if (thumb != image)
				image.recycle();
			return thumb;
		}

		@Override
		public Bitmap imageAtIndex(int aIndex) {
			return BitmapFactory.decodeFile(fileAt(aIndex).getPath());
		}

		@Override
		public MHUtils.MHColor imageBackgroundColor() {
			return null;
		}

		@Override
		public boolean thumbsHaveBorder() {
			return true;
		}

		@Override
		public MHUtils.MHSize thumbSize() {
			return new MHUtils.MHSize(THUMB_SIZE, THUMB_SIZE);
		}

		@Override
		public int thumbsPerRow() {
			return Integer.MIN_VALUE;
		}

		@Override
		public int maxAllowedCount() {
			return MAX_COUNT;
		}

		@Override
		public boolean hasChanged() {
			// Reading clears the flag, so only the first call after a change returns true.
			boolean changed = iChanged;
			iChanged = false;
			return changed;
		}

		@Override
		public boolean isReadOnly() {
			return false;
		}

		/** The index is clamped to the pictures there are; later ones move up by one. */
		@Override
		public boolean addImage(Bitmap aImage, int aAtIndex) {
			iDir.mkdirs();
			int n = count();
			// With 3 pictures, index 5 becomes 3 (appended as 003.jpeg) and -2 becomes 0.
			int at = Math.max(0, Math.min(aAtIndex, n));
			// Renames run from the last file down so each target name is already free: inserting
			// at 1 of 3 moves 002 to 003, then 001 to 002.
			for (int i = n - 1; i >= at; i--)
				fileAt(i).renameTo(fileAt(i + 1));
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(fileAt(at));
				// JPEG quality is 90 out of 100.
				aImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} catch (Exception e) {
				return false;
			} finally {
				MHUtils.closeNignoreException(out);
			}
			changed();
			return true;
		}

		@Override
		public boolean deleteImageAtIndex(int aIndex) {
			int n = count();
			if (aIndex < 0 || aIndex >= n || !fileAt(aIndex).delete())
				return false;
			// Deleting 0 of 3 moves 001 to 000 and then 002 to 001, closing the gap.
			for (int i = aIndex + 1; i < n; i++)
				fileAt(i).renameTo(fileAt(i - 1));
			changed();
			return true;
		}

		private void changed() {
			iChanged = true;
			MHSystem.UIThreadMessageHandler.sendMessageWithData(MHSystem.MSG_ATTACHEMENT_GALLERY_CHANGED, iDir.getPath());
		}

	}
}
