/*
 * Turns data-access failures into the runtime exceptions callers receive. convert passes the
 * throwable through ExceptionUtils.cleanseTop and wraps optimistic-lock failures. It returns
 * integrity violations unchanged and logs all other cases. It wraps anything not already a known
 * persistence or formattable type. convertAndThrow throws that result.
 */
package com.vmware.vidm.accesscontrol.db;

import com.vmware.vidm.accesscontrol.exceptions.OAuth2AuthorizationCodeException;
import com.vmware.vidm.common.exception.FormattableRuntimeException;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.persistence.exceptions.OptimisticLockingException;
import com.vmware.vidm.common.persistence.exceptions.PersistenceException;

import jakarta.persistence.OptimisticLockException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.orm.ObjectOptimisticLockingFailureException;

public abstract class AbstractDataServiceImpl {

	private static final Logger log = LoggerFactory.getLogger(AbstractDataServiceImpl.class);
	protected static final String COLON_SEPARATOR = ":";

	/**
	 * The generic return type lets this stand where a value-returning function is expected, such
	 * as a future's exceptionally handler. It never returns normally.
	 */
	protected <T> T convertAndThrow(Throwable t) {
		throw convert(ExceptionUtils.cleanseTop(t));
	}

	protected RuntimeException convert(Throwable t0) {
		Throwable t = ExceptionUtils.cleanseTop(t0);
		if (t instanceof OptimisticLockException || t instanceof ObjectOptimisticLockingFailureException) {
			log.warn("Optimistic lock exception: ", t);
			return new OptimisticLockingException(t);
		}
		// Integrity violations go back as they are, unlogged, because this check comes before the
		// logging branch.
		if (t instanceof DataIntegrityViolationException) {
			return (DataIntegrityViolationException) t;
		}
		if(t instanceof OAuth2AuthorizationCodeException){
			log.warn("Authorization Code not found ", t);
		} else{	
			log.error("Unexpected exception", t);
		}
		// A known type that is not a RuntimeException is wrapped in a plain RuntimeException.
		// Anything else, for example an IllegalStateException, becomes a PersistenceException.
		return (t instanceof PersistenceException || t instanceof FormattableRuntimeException
				|| t instanceof MultiFormattableRuntimeException) ? (t instanceof RuntimeException ?
				(RuntimeException) t : new RuntimeException(t)) : new PersistenceException(t);
	}
}
