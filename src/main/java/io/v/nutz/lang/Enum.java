package io.v.nutz.lang;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.nutz.lang.Mirror;

public class Enum {

    /**
     * The constant of the enum whose code equals the given one; an enum's code is its int field
     * (code, or changeType in MemberChangeHandle).
     */
    public static <T extends java.lang.Enum<T>> T instance(Class<T> enumClass, int code) {
        Field codeField = Arrays.stream(enumClass.getDeclaredFields())
                .filter(field -> field.getType() == int.class && !Modifier.isStatic(field.getModifiers()))
                .findFirst().orElse(null);
        Mirror<T> mirror = Mirror.me(enumClass);
        for (T constant : enumClass.getEnumConstants()) {
            if (codeField != null && code == (Integer) mirror.getValue(constant, codeField)) {
                return constant;
            }
        }
        return null;
    }
}
