package com.solvino.userapp;

/** implemented for dealing with remote servers that let you manage a mail box, and organiser.
 */
public interface ServiceProvider extends DataProviderInterface{
	/**
	 * Each has method pairs with a getter that may throw ServiceUnavailableException. Since that
	 * exception is unchecked, check first.
	 */
	boolean hasEmailService();
	EmailService getEmailService() throws ServiceUnavailableException;
	boolean hasNotesService();
	NotesService getNotesService() throws ServiceUnavailableException;
	boolean hasFilesService();
	FilesService getFilesService() throws ServiceUnavailableException;
}
