/*
 * Copies properties from one bean to another but keeps the target's value wherever the source
 * property is null.
 */
package com.galsarex.message.utils;

import java.beans.PropertyDescriptor;
import java.util.Arrays;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

/**
 * 属性复制：只复制源对象中不为 null 的属性
 */
public abstract class BeanUtils {

    public static void copyProperties(Object source, Object target) {
        BeanWrapper wrapper = new BeanWrapperImpl(source);
        // Null-valued source properties become the ignore list: copying name=null, content="x"
        // onto a target whose name is "a" keeps "a" and sets content to "x".
        String[] nullProperties = Arrays.stream(wrapper.getPropertyDescriptors())
                .map(PropertyDescriptor::getName)
                .filter(name -> wrapper.isReadableProperty(name) && wrapper.getPropertyValue(name) == null)
                .toArray(String[]::new);
        org.springframework.beans.BeanUtils.copyProperties(source, target, nullProperties);
    }
}
