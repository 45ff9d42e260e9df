package com.brarilia.mavapi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to mark methods that will be called by native libs.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
@interface CalledFromNative {
}
