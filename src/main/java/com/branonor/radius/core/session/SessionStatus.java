/*
 * Enumerates session outcomes. validate() returns normally for VALID. For INVALID and
 * INVALID_DUPLICATED it throws a RuntimeException whose message comes from
 * ErrorMessageDescriptionFactory.
 */
package com.branonor.radius.core.session;

import com.branonor.radius.core.constants.ErrorMessageDescriptionFactory;

public enum SessionStatus {
	VALID,
	INVALID{
		@Override
		public void validate(){
			throw new RuntimeException(ErrorMessageDescriptionFactory.createSharedSecretOrRealmAreNotDefinedErrorMessage());
		}
	},
	INVALID_DUPLICATED{
		@Override
		public void validate(){
			throw new RuntimeException(ErrorMessageDescriptionFactory.createMoreThanOneRequestDetectedForTheSameUser());
		}
	};
	
	public void validate(){}
}
