/*
 * Acts as a provider that offers only a files service. It holds one ComputerFiles instance,
 * created with the provider, and returns that same instance from getFilesService and from
 * getInterface(0). The email and notes queries return false, and their getters throw
 * ServiceUnavailableException.
 */
package com.solvino.userapp.computer;

import com.solvino.userapp.DataInterface;
import com.solvino.userapp.EmailService;
import com.solvino.userapp.FilesService;
import com.solvino.userapp.NoSuchElementException;
import com.solvino.userapp.NotesService;
import com.solvino.userapp.ServiceProvider;
import com.solvino.userapp.ServiceUnavailableException;

public class WindowsComputer implements ServiceProvider {

	private ComputerFiles computerFiles = new ComputerFiles();

	public boolean hasEmailService() {
		return false;
	}

	public EmailService getEmailService() throws ServiceUnavailableException {
		throw new ServiceUnavailableException();
	}

	public boolean hasNotesService() {
		return false;
	}

	public NotesService getNotesService() throws ServiceUnavailableException {
		throw new ServiceUnavailableException();
	}

	public boolean hasFilesService() {
		return true;
	}

	public FilesService getFilesService() throws ServiceUnavailableException {
		return computerFiles;
	}

	public int getNumberOfInterfaces() {
		return 1;
	}

	/**
	 * Only index 0 is valid, matching getNumberOfInterfaces returning 1. Any other index throws
	 * NoSuchElementException.
	 */
	public DataInterface getInterface(int i) throws NoSuchElementException {
		switch (i) {
			case 0: return computerFiles;
			default: throw new NoSuchElementException();
		}
	}
}
