/*
 * The annotation is kept at runtime and placed on classes, so the database choice can be read by
 * reflection from a model class. value defaults to EVENT, which matches the rule for unannotated
 * classes.
 */
package com.pelnenix.bearing.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the database a model class lives in: APP for the app database (tumbleweed.sqlite3),
 * EVENT for the database of the active event. A model class without the annotation is an
 * event model.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DBContext {

    DBContextType value() default DBContextType.EVENT;

    enum DBContextType {
        APP,
        EVENT
    }
}
