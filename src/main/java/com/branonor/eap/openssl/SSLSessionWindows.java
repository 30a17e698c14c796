/*
 * Wraps native OpenSSL calls made through JNA so that TLS runs over in-memory BIOs instead of
 * sockets, keeping every native handle on a caller-supplied SSLEndpoint. Calls must come in order:
 * the constructor initialises the library, initSSLContext creates and loads the context, and
 * initSSLObject then builds the SSL object and its two BIOs. After that, bytes received from the
 * peer go in through writeToBIO, doHandshake or readFromSSL consume them, and readFromBIO drains
 * what OpenSSL produced for sending. shutdown releases the handles.
 */
package com.branonor.eap.openssl;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

public class SSLSessionWindows implements ISSLSession
{
	private static LibSSLeay libSSLeay = LibSSLeay.INSTANCE;
	private static LibEayLib libEay = LibEayLib.INSTANCE;
	
	/**
	 * Registers algorithms, loads error strings and initialises the library before any context is
	 * built; each new instance repeats these calls.
	 */
	public SSLSessionWindows()
	{
		SSLSessionWindows.libEay.OPENSSL_add_all_algorithms_conf();
	    SSLSessionWindows.libSSLeay.SSL_load_error_strings();
	    SSLSessionWindows.libSSLeay.SSL_library_init();
	}
	
	/**
	 * Maps a protocol selector to the native method table passed to SSL_CTX_new; format, BIO and
	 * other non-protocol values throw. Being static synchronized, it locks the class rather than
	 * the instance.
	 */
	private static synchronized Pointer getTLSMethod(final SSLTypes method) throws InvalidParameterException
	{
		switch(method)
		{
		case TLSv1:
			return SSLSessionWindows.libSSLeay.TLSv1_method();
		case TLSv1Server:
			return SSLSessionWindows.libSSLeay.TLSv1_server_method();
		case TLSv1Client:
			return SSLSessionWindows.libSSLeay.TLSv1_client_method();
		case DTLSv1:
			return SSLSessionWindows.libSSLeay.DTLSv1_method();
		case SSL_v23:
			return SSLSessionWindows.libSSLeay.SSLv23_method();
		default:throw new InvalidParameterException("The given method is not supported!");
		}
	}
	
	/**
	 * Only BIO_MEM is accepted; any other value throws before any BIO is allocated.
	 */
	private synchronized Pointer getBIOType(final SSLTypes type)
	{
		if(type == SSLTypes.BIO_MEM)
			return SSLSessionWindows.libEay.BIO_s_mem();
		else
			throw new InvalidParameterException("The given BIO type is not implemented!");
	}

	/**
	 * Always switches the SSL object to server (accept) mode, regardless of how it was created.
	 */
	@Override
	public void setState(SSLEndpoint endpoint) {
		SSLSessionWindows.libSSLeay.SSL_set_accept_state(endpoint.ssl);
	}

	@Override
	public Pointer getSession(SSLEndpoint endpoint) {
		return SSLSessionWindows.libSSLeay.SSL_get_session(endpoint.ssl);
	}

	/**
	 * The label length is taken from prfLabel.length, so prfLabel must be non-null; the context
	 * pointer is passed as null while plen and useContext are forwarded unchanged.
	 */
	@Override
	public int exportKeying(SSLEndpoint endpoint, byte[] buffer,
			int keyingMaterialSize, byte[] prfLabel, int plen, int useContext) {
		return SSLSessionWindows.libSSLeay.SSL_export_keying_material(endpoint.ssl, buffer, keyingMaterialSize, prfLabel, prfLabel.length, Pointer.NULL, plen, useContext);
	}
	
	@Override
	public synchronized void initSSLContext(SSLEndpoint endpoint,
			final SSLTypes method, String pathToCert, String pathToKey,
			final SSLTypes certType, final SSLTypes keyType,
			boolean needPartialWrite) throws IOException, NullPointerException, InvalidParameterException, SSLGeneralException
	{
		if(endpoint == null)
			throw new NullPointerException("SSLEndpoint object cannot be null!");
		// Checking the files up front turns a missing file into an IOException rather than a
		// failed native load.
		if(!new File(pathToCert).exists() || !new File(pathToKey).exists())
			throw new IOException("Cannot load the cert/key file: it seems, the file does not exist.");
		// The context is stored before it is checked, so if a later step throws, the endpoint
		// still holds it and shutdown can free it.
		endpoint.context = SSLSessionWindows.libSSLeay.SSL_CTX_new(SSLSessionWindows.getTLSMethod(method));
		if(endpoint.context == Pointer.NULL)
			throw new SSLGeneralException("Failed to create SSL Context!");
		// OpenSSL cipher-string syntax: all ciphers minus anonymous DH, low-strength, export and
		// MD5 suites, sorted by strength.
		int res = SSLSessionWindows.libSSLeay.SSL_CTX_set_cipher_list(endpoint.context, "ALL:!ADH:!LOW:!EXP:!MD5:@STRENGTH");
		if(res != 1)
			throw new SSLGeneralException("Failed to set the default cipher list!");
		// Mode 0 with no callback means peer certificates are not requested or verified.
		SSLSessionWindows.libSSLeay.SSL_CTX_set_verify(endpoint.context, 0, Pointer.NULL);
		res = SSLSessionWindows.libSSLeay.SSL_CTX_use_certificate_file(endpoint.context, pathToCert, this.certKeyTypeToX509Const(certType));
		if(res != 1)
			throw new SSLGeneralException("Failed to load the cert file " + pathToCert);
		res = SSLSessionWindows.libSSLeay.SSL_CTX_use_PrivateKey_file(endpoint.context, pathToKey, this.certKeyTypeToX509Const(keyType));
		if(res != 1)
			throw new SSLGeneralException("Failed to load the private key file " + pathToKey);
		// This must run after both loads, because it checks that the loaded key matches the loaded
		// certificate.
		res = SSLSessionWindows.libSSLeay.SSL_CTX_check_private_key(endpoint.context);
		if(res != 1)
			throw new SSLGeneralException("Given key "+ pathToKey + " seems to be not valid.");
		if(needPartialWrite)
			// SSL_CTRL_MODE with SSL_MODE_ENABLE_PARTIAL_WRITE
			SSLSessionWindows.libSSLeay.SSL_CTX_ctrl(endpoint.context, 33, 1, Pointer.NULL);
	}

	@Override
	public synchronized void initSSLObject(SSLEndpoint endpoint,
			boolean isServerSide, final SSLTypes bioType,
			boolean needSetEOF, boolean skipSettingState) 
	{
		if(endpoint == null)
			throw new NullPointerException("SSLEndpoint object cannot be null!");
		if((endpoint.context == null) || endpoint.context.equals(Pointer.NULL))
			throw new NullPointerException("SSL Context object seems to be not created/initialized.");
		endpoint.ssl = SSLSessionWindows.libSSLeay.SSL_new(endpoint.context);
		if(endpoint.ssl == Pointer.NULL)
			throw new SSLGeneralException("Cannot create the SSL object; the context may be in error state.");
		// Both BIOs use the same type; getBIOType throws InvalidParameterException for anything
		// but BIO_MEM.
		endpoint.inBIO = SSLSessionWindows.libEay.BIO_new(this.getBIOType(bioType));
		if(endpoint.inBIO == Pointer.NULL)
			throw new SSLGeneralException("Cannot create the input BIO.");
		endpoint.outBIO = SSLSessionWindows.libEay.BIO_new(this.getBIOType(bioType));
		if(endpoint.outBIO == Pointer.NULL)
			throw new SSLGeneralException("Cannot create the output BIO.");
		if(bioType == SSLTypes.BIO_MEM && needSetEOF)
		{
			// set the value returned by an empty memory BIO
			NativeLong eofV = new NativeLong(-1L);
			// With -1, an empty memory BIO reports "retry" instead of end of file, so reads on a
			// drained BIO become want-read conditions.
			SSLSessionWindows.libEay.BIO_ctrl(endpoint.inBIO, 130, eofV, Pointer.NULL);
			SSLSessionWindows.libEay.BIO_ctrl(endpoint.outBIO, 130, eofV, Pointer.NULL);
		}
		// inBIO becomes the SSL read side and outBIO the write side; SSL_free later releases both,
		// which is why shutdown does not free them.
		SSLSessionWindows.libSSLeay.SSL_set_bio(endpoint.ssl, endpoint.inBIO, endpoint.outBIO);
		// Skipping lets the caller choose the role later, for example through setState.
		if(!skipSettingState)
		{
			if(isServerSide)
				SSLSessionWindows.libSSLeay.SSL_set_accept_state(endpoint.ssl);
			else
				SSLSessionWindows.libSSLeay.SSL_set_connect_state(endpoint.ssl);
		}
	}

	/**
	 * Returns the raw BIO_read count of bytes OpenSSL queued for the peer; an empty BIO yields a
	 * non-positive value rather than an exception.
	 */
	@Override
	public synchronized int readFromBIO(SSLEndpoint endpoint, byte[] dataBuffer, int howMany) throws IOException 
	{
		if(endpoint == null || endpoint.outBIO == Pointer.NULL)
			throw new IOException("Output BIO is not initialized.");
		if(dataBuffer == null)
			throw new NullPointerException("Destination buffer is null.");
		return SSLSessionWindows.libEay.BIO_read(endpoint.outBIO, dataBuffer, howMany);
	}

	@Override
	public synchronized void writeToBIO(SSLEndpoint endpoint, byte[] dataBuffer, int howMany) throws IOException 
	{
		if(endpoint == null || endpoint.inBIO == Pointer.NULL)
			throw new IOException("Input BIO is not initialized.");
		if(dataBuffer == null)
			throw new NullPointerException("Source buffer is null.");
		SSLSessionWindows.libEay.BIO_write(endpoint.inBIO, dataBuffer, howMany);
	}

	/**
	 * SSL_write's result is decoded with SSL_get_error; only the want-read and want-write codes
	 * throw, and every other code, including hard errors, returns normally.
	 */
	@Override
	public synchronized void writeToSSL(SSLEndpoint endpoint, byte[] dataBuffer, int howMany) throws IOException 
	{
		if(endpoint == null || endpoint.ssl == Pointer.NULL)
			throw new IOException("SSL object is not initialized.");
		if(dataBuffer == null)
			throw new NullPointerException("Source buffer is null.");
		int res = SSLSessionWindows.libSSLeay.SSL_get_error(endpoint.ssl, SSLSessionWindows.libSSLeay.SSL_write(endpoint.ssl, dataBuffer, howMany));
		// 2 = want read, 3 = want write
		if(res == 2)
			throw new SSLWantReadException();
		else if(res == 3)
			throw new SSLWantWriteException();
	}

	/**
	 * Returns SSL_read's value untranslated, so zero or negative results must be handled by the
	 * caller.
	 */
	@Override
	public synchronized int readFromSSL(SSLEndpoint endpoint, byte[] dataBuffer, int howMany) throws IOException 
	{
		if(endpoint == null || endpoint.ssl == Pointer.NULL)
			throw new IOException("SSL object is not initialized.");
		if(dataBuffer == null)
			throw new NullPointerException("Source buffer is null.");
		return SSLSessionWindows.libSSLeay.SSL_read(endpoint.ssl, dataBuffer, howMany);
	}

	/**
	 * With doNotThrow set, the error code is discarded and progress has to be judged by other
	 * means, such as checking readFromBIO output.
	 */
	@Override
	public synchronized void doHandshake(SSLEndpoint endpoint, boolean doNotThrow) throws IOException 
	{
		if(endpoint == null || endpoint.ssl == Pointer.NULL)
			throw new IOException("SSL object is not initialized.");
		int res = SSLSessionWindows.libSSLeay.SSL_get_error(endpoint.ssl, SSLSessionWindows.libSSLeay.SSL_do_handshake(endpoint.ssl));
		if(!doNotThrow)
		{
			// 2 = want read, 3 = want write
			if(res == 2)
				throw new SSLWantReadException();
			else if(res == 3)
				throw new SSLWantWriteException();
		}
	}

	/**
	 * A null endpoint is ignored; each handle is freed only if set and is then reset to
	 * Pointer.NULL, so repeated calls do nothing.
	 */
	@Override
	public synchronized void shutdown(SSLEndpoint endpoint) 
	{
		if(endpoint == null)
			return;
		if((endpoint.context != null) && !endpoint.context.equals(Pointer.NULL))
		{SSLSessionWindows.libSSLeay.SSL_CTX_free(endpoint.context); endpoint.context = Pointer.NULL;}
		if((endpoint.ssl != null) && !endpoint.ssl.equals(Pointer.NULL))
		{SSLSessionWindows.libSSLeay.SSL_free(endpoint.ssl); endpoint.ssl = Pointer.NULL;}
	}
	
	/**
	 * Converts a file-format selector into the integer type argument expected by the certificate
	 * and key loaders; protocol and BIO values throw.
	 */
	private synchronized int certKeyTypeToX509Const(final SSLTypes type) throws InvalidParameterException
	{
		switch(type)
		{
			case PEM: return 1;
			case ASN1: return 2;
			case DEFAULT: return 3;
			default:throw new InvalidParameterException("The given type is not supported!");
		}
	}
}
