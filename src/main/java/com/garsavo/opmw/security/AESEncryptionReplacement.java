/*
 * Implements RC4Spec with the same call shape as the RC4 class. Each public method turns the
 * password into its SHA-512 hex hash via Hash.getHash and passes it, with its length and the
 * stored buffer size, to a private counterpart; a private int result of 0 becomes true. For single
 * files the key is set by initialize before encryptFile runs, so those two calls must stay in that
 * order, while directory calls pass the key directly. Decryption runs through the encryption
 * methods with identical arguments.
 */
package com.garsavo.opmw.security;

import com.garsavo.opmw.Settings;

public class AESEncryptionReplacement implements RC4Spec {
	@SuppressWarnings("unused")
	private static final String	LOG_TAG	= AESEncryptionReplacement.class.getSimpleName();
	@SuppressWarnings("unused")
	private static final boolean	DBG		= Settings.DBG && false;

/**
 * Buffer size in bytes given to the private file, directory and removal calls; fixed at
 * construction.
 */
private int bufferSize;

	public AESEncryptionReplacement(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	@Override
	public boolean encryptFile(String sourceFile, String outputFile, String passwd, boolean printIO, boolean fireAndForget, boolean removesource) {
		String hash = Hash.getHash(passwd);
		initialize(hash, hash.length());
		return (encryptFile(sourceFile, outputFile, bufferSize, printIO, fireAndForget, removesource) == 0);
	}

	@Override
	public void encryptDirectory(String srcDir, String dstDir, boolean printIO, boolean fireAndForget, boolean removesource, String passwd) {
		String hash = Hash.getHash(passwd);
		encryptDirectory(srcDir, dstDir, bufferSize, printIO, fireAndForget, removesource, hash, hash.length());
	}

	@Override
	public void decryptDirectory(String srcDir, String dstDir, boolean printIO, boolean fireAndForget, boolean removesource, String passwd) {
		encryptDirectory(srcDir, dstDir, printIO, fireAndForget, removesource, passwd);
	}

	@Override
	public boolean decryptFile(String sourceFile, String outputFile, String passwd, boolean printIO, boolean fireAndForget, boolean removesource) {
		return encryptFile(sourceFile, outputFile, passwd, printIO, fireAndForget, removesource);
	}


	@Override
	public boolean removeFile(String sourceFile, int fileLength, boolean printIO, boolean fireAndForget) {
		// fileLength is forwarded unchanged as the private call's second argument, and success
		// means that call returned 0.
		return (removeFile(sourceFile, fileLength, bufferSize, printIO, fireAndForget) == 0);
	}

	private void initialize(String passwd, int passwdLength) {
		//place replacement stuff here
	}

	private int encryptFile(String sourceFile, String outputFile, int bufferSize, boolean printIO, boolean fireAndForget, boolean removesource) {
		//place replacement stuff here

		return -1;
	}

	private void encryptDirectory(String srcDir, String dstDir, int bufferSize, boolean printIO, boolean fireAndForget, boolean removesource, String passwd, int passwdLength) {
		//place replacement stuff here
	}

	private int removeFile(String sourceFile, int fileLength, int bufferSize, boolean printIO, boolean fireAndForget) {
		//place replacement stuff here

		return -1;
	}

}
