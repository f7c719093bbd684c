/*
 * Stand-in for org.ksoap2.serialization.SoapObject (ksoap2-android): the request element, named
 * after the method in its namespace, with the parameters in the order they were added.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

    final String namespace;
    final String name;
    final List<PropertyInfo> propriedades = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        propriedades.add(propertyInfo);
        return this;
    }
}
