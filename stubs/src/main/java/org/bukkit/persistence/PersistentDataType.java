// Stand-in for the Bukkit API: the type a persistent value is stored and read as.
package org.bukkit.persistence;

public final class PersistentDataType<T> {
    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);
    public static final PersistentDataType<Byte> BYTE = new PersistentDataType<>(Byte.class);

    private final Class<T> complexType;

    private PersistentDataType(Class<T> complexType) {
        this.complexType = complexType;
    }

    public Class<T> getComplexType() {
        return complexType;
    }
}
