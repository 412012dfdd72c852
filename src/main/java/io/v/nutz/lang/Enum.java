package io.v.nutz.lang;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.nutz.lang.Mirror;

public class Enum {

    /**
     * The constant of the enum whose code equals the given one; an enum's code is its int field
     * (code, or changeType in MemberChangeHandle).
     */
    public static <T extends java.lang.Enum<T>> T instance(Class<T> enumClass, int code) {
        for (Field field : enumClass.getDeclaredFields()) {
            if (field.getType() == int.class && !Modifier.isStatic(field.getModifiers())) {
                for (T constant : enumClass.getEnumConstants()) {
                    if (code == (Integer) Mirror.me(enumClass).getValue(constant, field)) {
                        return constant;
                    }
                }
            }
        }
        return null;
    }
}
