/*
 * Adapts the splash screen to this app's book store. It installs its own message handler before
 * the base onCreate runs. It reports the authentication type and current book id from LocalBooks.
 * It reads and writes startup flags in the shared DrCApplication.iStarted. showMode creates
 * BooksManagement lazily and decides between mode 0 and the store's start-done bits.
 */
package net.pritenia.drcompanion;

import android.annotation.SuppressLint;
import android.os.Bundle;

import java.util.Vector;

import net.pritenia.adaptation.elements.MHCustomisation;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHApplication;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHDialogs;
import net.pritenia.adaptation.uial.MHSplash;
import net.pritenia.drcompanion.books.BooksTasks;
import net.pritenia.drcompanion.persistence.BooksManagement;
import net.pritenia.drcompanion.persistence.LocalBooks;

public class DrCSplash extends MHSplash 
{
	/**
	 * BOOKS_NOT_ENTITLED shows a dialog listing expired or not-bought books. Every other message goes to
	 * the base handler.
	 */
	@SuppressLint("HandlerLeak")
	public class DrCSplash_Handler extends MHSplash.Handler
	{
		MHDialogs	iMHDialogs = new MHDialogs();
		@Override 
		public boolean handleMHMessage(MHSystem.MHMessage aMsg)
		{
			// True unless the base handler says otherwise for messages it handles.
			boolean rv = true;
			if (aMsg.what() == MHDialogs.BOOKS_NOT_ENTITLED)
			{
				// The message object must be a Vector of book entries; any other type throws
				// ClassCastException here.
				Vector books = (Vector) aMsg.getObj();
				String message = LocalBooks.BookListEntry.buildStringFromExpiredOrNotBoughtBooks(books, true);
				
				iMHDialogs.showDialog(DrCSplash.this, aMsg.what(), message, null);
			}
			else
				rv = super.handleMHMessage(aMsg);
			return rv;
		}
	}
	
	@Override
	protected int getAuthenticationType(MHApplication.Info aInfo) 
	{
		return LocalBooks.iLocalBooks.getAuthenticationType();
	}

	@Override
	protected String getCurrentBookId() 
	{
		MHUtils.MHLog.i("authenticate", "getCurrentBookId " + LocalBooks.iLocalBooks.currentBookID());
		
		return LocalBooks.iLocalBooks.currentBookID();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Assigned before super.onCreate, so the handler is already in place when the base class's
		// creation code runs.
		iH = new DrCSplash_Handler();
		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void resetShow()
	{
		// Clears only STARTED of the start flags and leaves the other bits as they are.
		DrCApplication.iStarted &= ~STARTED;
	}
	
	@Override
	protected void setupStartupViews() 
	{
		// The registration check runs once. After the flag is written, SHOW_USERID_REGISTRATION is
		// never set again by this method.
		if ((iAuthCls==null) && !LocalBooks.iLocalBooks.checkFirstLaunch())
		{
			// Reached only when no authentication class is set and checkFirstLaunch() returns
			// false.
			MHSystem.MHPreferences sp = MHSystem.MHPreferences.create();
			// not registered yet
			if (!sp.getBoolean("userIdRegistered"))
			{
				if (MHCustomisation.haveEmailRegistrationUrlForId(LocalBooks.iLocalBooks.currentBookID()))
					DrCApplication.iStarted |= SHOW_USERID_REGISTRATION;
				Object edit = sp.openEdit();
				sp.putBoolean(edit, "userIdRegistered", true);
				sp.closeEdit(edit);
			}
			// Released whether or not the registration branch ran.
			sp.destroy();
		}
	}

	@Override
	protected int showMode()
	{
		MHUtils.MHLog.i("authenticate", "DrCApplication.iStarted " + DrCApplication.iStarted + "LocalBooks.iLocalBooks.startDone() " + LocalBooks.iLocalBooks.startDone());
		
		// Created once, only when none exists and the authentication type is 1.
		if (LocalBooks.iBooksManagement == null)
			if (LocalBooks.iLocalBooks.getAuthenticationType() == 1)
				LocalBooks.iBooksManagement = new BooksManagement();
		
		// For example, with iStarted holding bit 0x10000 and startDone() false the result is 0;
		// once startDone() turns true, startDoneBits() is returned instead.
		return (((DrCApplication.iStarted & 0x10000) != 0) && !LocalBooks.iLocalBooks.startDone()) ? 0 : LocalBooks.iLocalBooks.startDoneBits();  
	}

	@Override
	protected void storageChangeConfirmed() 
	{
		BooksTasks.iBooksTasks.startBackground();
	}
}
