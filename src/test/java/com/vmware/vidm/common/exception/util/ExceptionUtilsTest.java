package com.vmware.vidm.common.exception.util;

import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import org.testng.annotations.Test;

public class ExceptionUtilsTest {

    @Test
    public void cleanseTopRemovesFutureAndReflectionWrappersOnly() {
        IllegalArgumentException root = new IllegalArgumentException("root");
        RuntimeException plain = new RuntimeException(root);
        Throwable wrapped = new CompletionException(new ExecutionException(
                new InvocationTargetException(new UndeclaredThrowableException(plain))));

        assertSame(ExceptionUtils.cleanseTop(wrapped), plain);
    }

    @Test
    public void cleanseTopKeepsAWrapperWithoutCause() {
        CompletionException noCause = new CompletionException("no cause", null);

        assertSame(ExceptionUtils.cleanseTop(noCause), noCause);
        assertNull(ExceptionUtils.cleanseTop(null));
    }

    @Test
    public void cleanseAlsoRemovesPlainRuntimeWrappersBetweenTheOthers() {
        IllegalArgumentException root = new IllegalArgumentException("root");
        Throwable wrapped = new CompletionException(new RuntimeException(
                new InvocationTargetException(new RuntimeException(root))));

        assertSame(ExceptionUtils.cleanse(wrapped), root);
    }

    @Test
    public void cleanseKeepsRuntimeExceptionsThatSayMoreThanTheirCause() {
        IllegalArgumentException root = new IllegalArgumentException("root");
        RuntimeException withMessage = new RuntimeException("while loading the tenant", root);
        IllegalStateException subclass = new IllegalStateException(root);

        assertSame(ExceptionUtils.cleanse(new CompletionException(withMessage)), withMessage);
        assertSame(ExceptionUtils.cleanse(new CompletionException(subclass)), subclass);
    }
}
