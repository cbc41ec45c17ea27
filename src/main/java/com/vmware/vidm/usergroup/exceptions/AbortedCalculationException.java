package com.vmware.vidm.usergroup.exceptions;

/**
 * Contains different calculation aborts causes. Root exception for particular calculation abort cause
 * Should be thrown to fast-fail current calculation
 */
public abstract class AbortedCalculationException extends RuntimeException {}
