/*
 * Selectors for protocol methods, certificate/key file formats and BIO kinds.
 */
package com.branonor.eap.openssl;

public enum SSLTypes
{
	TLSv1,
	TLSv1Server,
	TLSv1Client,
	DTLSv1,
	SSL_v23,
	
	PEM,
	ASN1,
	DEFAULT,
	
	BIO_MEM
}
