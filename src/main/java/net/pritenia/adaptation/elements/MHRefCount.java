package net.pritenia.adaptation.elements;

/**
 * Reference count of a shared instance: ct() counts a user in and is true for the first one,
 * who builds the instance; dt() counts one out and is true for the last one, who drops it.
 * The count never goes below zero.
 */
public class MHRefCount {
	private int iCount = 0;

	public synchronized boolean ct() {
		return iCount++ == 0;
	}

	public synchronized boolean dt() {
		if (iCount == 0)
			return false;
		return --iCount == 0;
	}

	public synchronized void clear() {
		iCount = 0;
	}
}
