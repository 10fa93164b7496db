/*
 * Value key made of a method name, owner class, value class and index, any of which may be null.
 * equals compares all four fields null-safely, and hashCode mixes the same four, so keys built
 * from equal values match in hash-based collections.
 */
package com.apptimize;

class ClassMethodKey
{
    public ClassMethodKey(String methodName, Class<?> ownerClass, Class<?> valueClass, Integer index)
    {
        this.methodName = methodName;
        this.ownerClass = ownerClass;
        this.valueClass = valueClass;
        this.index = index;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(obj == null || getClass() != obj.getClass())
            return false;
        ClassMethodKey classmethodkey = (ClassMethodKey)obj;
        if(methodName != null ? !methodName.equals(classmethodkey.methodName) : classmethodkey.methodName != null)
            return false;
        if(ownerClass != null ? !ownerClass.equals(classmethodkey.ownerClass) : classmethodkey.ownerClass != null)
            return false;
        if(index != null ? !index.equals(classmethodkey.index) : classmethodkey.index != null)
            return false;
        return valueClass != null ? valueClass.equals(classmethodkey.valueClass) : classmethodkey.valueClass == null;
    }

    /**
     * Combines the field hashes as 41*(37*(31*m + o) + v) + i, counting null as 0. For example,
     * three null fields with index 5 give 41*(37*(31*0+0)+0)+5 = 5.
     */
    @Override
    public int hashCode()
    {
        int flag = BuildInfo.flag;
        int j = 41 * (37 * (31 * (methodName != null ? methodName.hashCode() : 0) + (ownerClass != null ? ownerClass.hashCode() : 0)) + (valueClass != null ? valueClass.hashCode() : 0)) + (index != null ? index.hashCode() : 0);
        // When BuildInfo.flag is nonzero, each call also increments the shared Logger.counter; the
        // returned hash is the same either way.
        if(flag != 0)
        {
            int count = Logger.counter;
            count++;
            Logger.counter = count;
        }
        return j;
    }

    private final String methodName;
    private final Class<?> ownerClass;
    private final Class<?> valueClass;
    private final Integer index;
}
