/*
 * Stand-in for org.ksoap2.serialization.PropertyInfo (ksoap2-android): one named parameter of a
 * SoapObject. The callers set the public name (or setName) and the value.
 */
package org.ksoap2.serialization;

public class PropertyInfo {

    public String name;

    private Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
