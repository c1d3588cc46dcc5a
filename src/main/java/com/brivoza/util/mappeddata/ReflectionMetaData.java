/*
 * Introspects a business object's class once and keys its JavaBeans property descriptors by
 * property name. It then reads or writes those properties on objects through their get and set
 * methods. Each lookup goes through getDescriptor, so an unknown name raises
 * ATTRIBUTE_NOT_DEFINED. A missing accessor or a failing call raises ATTRIBUTE_ACCESS_FAILED with
 * the attribute and class names. Before a set, convert picks a MappedDataType conversion from the
 * setter's parameter type.
 */
package com.brivoza.util.mappeddata;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The bean attributes of a business object class: finds and calls their get and set methods.
 * Values set are converted through MappedDataType to the type the set method takes.
 */
public class ReflectionMetaData {

    private final Class beanClass;
    private final Map properties = new HashMap();

    /**
     * businessObject must not be null; only its class is kept. Introspector also lists inherited
     * properties, such as "class" from getClass.
     */
    public ReflectionMetaData(Object businessObject) throws MappedDataException {
        beanClass = businessObject.getClass();
        try {
            BeanInfo info = Introspector.getBeanInfo(beanClass);
            PropertyDescriptor[] descriptors = info.getPropertyDescriptors();
            for (int i = 0; i < descriptors.length; i++) {
                properties.put(descriptors[i].getName(), descriptors[i]);
            }
        } catch (IntrospectionException e) {
            // The failure covers the whole class, so "*" stands in for the attribute name.
            throw new MappedDataException(MappedDataErrorCode.ATTRIBUTE_ACCESS_FAILED, "*", beanClass.getName());
        }
    }

    /**
     * @throws MappedDataException if the class has no such attribute
     */
    public void checkAttribute(String attributeName) throws MappedDataException {
        getDescriptor(attributeName);
    }

    /**
     * @return true if the object is of the class this metadata was made for
     */
    public boolean isValidFor(Object businessObject) {
        // Compares exact classes, so an instance of a subclass is not valid for this metadata.
        return businessObject != null && businessObject.getClass() == beanClass;
    }

    public Object invokeGetMethod(Object businessObject, String attributeName) throws MappedDataException {
        Method getter = getDescriptor(attributeName).getReadMethod();
        if (getter == null) {
            throw new MappedDataException(MappedDataErrorCode.ATTRIBUTE_ACCESS_FAILED, attributeName, beanClass.getName());
        }
        return invoke(getter, businessObject, new Object[0], attributeName);
    }

    public void invokeSetMethod(Object businessObject, String attributeName, Object value) throws MappedDataException {
        Method setter = getDescriptor(attributeName).getWriteMethod();
        if (setter == null) {
            throw new MappedDataException(MappedDataErrorCode.ATTRIBUTE_ACCESS_FAILED, attributeName, beanClass.getName());
        }
        // A bean write method takes one value, so only its first parameter type guides the
        // conversion; for example, an int setter gets the value through asIntType.
        invoke(setter, businessObject, new Object[] { convert(value, setter.getParameterTypes()[0]) }, attributeName);
    }

    private PropertyDescriptor getDescriptor(String attributeName) throws MappedDataException {
        PropertyDescriptor descriptor = (PropertyDescriptor) properties.get(attributeName);
        if (descriptor == null) {
            throw new MappedDataException(MappedDataErrorCode.ATTRIBUTE_NOT_DEFINED, attributeName, beanClass.getName());
        }
        return descriptor;
    }

    private Object invoke(Method method, Object businessObject, Object[] args, String attributeName) throws MappedDataException {
        try {
            // Any exception from the call becomes ATTRIBUTE_ACCESS_FAILED, including one thrown
            // inside the method or an object of the wrong class.
            return method.invoke(businessObject, args);
        } catch (Exception e) {
            throw new MappedDataException(MappedDataErrorCode.ATTRIBUTE_ACCESS_FAILED, attributeName, beanClass.getName());
        }
    }

    /**
     * Matches exact classes only, covering both primitive and wrapper forms of boolean, double,
     * int and long. Any other type, such as float or a subclass of Date, receives the value
     * unchanged.
     */
    private static Object convert(Object value, Class type) throws MappedDataException {
        if (type == BigDecimal.class) {
            return MappedDataType.asBigDecimalType(value);
        } else if (type == Boolean.TYPE || type == Boolean.class) {
            return MappedDataType.asBooleanType(value);
        } else if (type == byte[].class) {
            return MappedDataType.asBytesType(value);
        } else if (type == Date.class) {
            return MappedDataType.asDateType(value);
        } else if (type == Double.TYPE || type == Double.class) {
            return MappedDataType.asDoubleType(value);
        } else if (type == Integer.TYPE || type == Integer.class) {
            return MappedDataType.asIntType(value);
        } else if (type == Long.TYPE || type == Long.class) {
            return MappedDataType.asLongType(value);
        } else if (type == String.class) {
            return MappedDataType.asStringType(value);
        }
        return value;
    }
}
