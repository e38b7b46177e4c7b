/*
 * Stores encryption settings as one non-repeatable config key: algorithm, mode, key and key
 * length, plus a setup type, a key encoding name and an encoded key. preWrite writes all seven
 * values. postRead reads the first four as required values and the last three with defaults, so a
 * stored key without those three still loads. equals and toString look only at the first four,
 * while copyTo copies all seven.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

public class EncryptionSettings
    extends Key
{
    private String algorithm;
    private String mode;
    private String key;
    private int keyLength;
    // the setup type (DEFAULT, CUSTOM, PASSWORD), how the key is encoded (KeyType) and the encoded key
    private String type = "";
    /**
     * Starts as the name of the only KeyType constant, so a fresh instance and one read without a
     * key-type value hold the same encoding.
     */
    private String keyType = KeyType.HASH.getType();
    private String encodedKey = "";

    /** How a set's key is encoded for storage (BackupSet.encodeEncryptionKey). */
    public enum KeyType
    {
        /**
         * Only constant; getType returns its name, and that name is the string stored under
         * key-type.
         */
        HASH;

        public String getType()
        {
            return name();
        }
    }

    public EncryptionSettings()
    {
        // Default values: empty algorithm and mode, a key passed through StringSplitter.encode
        // instead of stored raw, and a key length of 128.
        this("", "", StringSplitter.encode(""), 128);
    }

    public EncryptionSettings(String algorithm, String mode, String key, int keyLength) {
      super("com.ixdaria.obx.cxp.cloud.EncryptionSettings");
      setAllowMultiple(false);
      this.algorithm = algorithm;
      this.mode = mode;
      this.key = key;
      this.keyLength = keyLength;
    }

    /**
     * Same as the four-argument form but with an explicit encoding name; type and encodedKey keep
     * their empty initial values.
     */
    public EncryptionSettings(String algorithm, String mode, String key, int keyLength, String keyType) {
      this(algorithm, mode, key, keyLength);
      this.keyType = keyType;
    }

    /** Settings of the given setup type (DEFAULT, CUSTOM, PASSWORD) and key encoding. */
    public static EncryptionSettings getInstance(String type, String algorithm, String key, String mode, int keyLength, String keyType) {
      EncryptionSettings settings = new EncryptionSettings(algorithm, mode, key, keyLength, keyType);
      settings.type = type;
      return settings;
    }

    public final String getType() {
      return this.type;
    }

    public final String getKeyType() {
      return this.keyType;
    }

    public final String getEncodedKey() {
      return this.encodedKey;
    }

    public final void setEncodedKey(String encodedKey) {
      this.encodedKey = encodedKey;
    }

    public final String getAlgorithm() {
      return this.algorithm;
    }

    public final String getMode() {
      return this.mode;
    }

    public final String getKey() {
      return this.key;
    }

    public final int getKeyLength() {
      return this.keyLength;
    }

    protected void preWrite() {
      clearValues();
      updateValue("algorithm", this.algorithm);
      updateValue("mode", this.mode);
      updateValue("key", this.key);
      updateValue("key-length", this.keyLength);
      updateValue("type", this.type);
      updateValue("key-type", this.keyType);
      updateValue("encoded-key", this.encodedKey);
    }

    protected void postRead() throws ConfigException {
      this.algorithm = getStringValue("algorithm");
      this.mode = getStringValue("mode");
      this.key = getStringValue("key");
      this.keyLength = getIntegerValue("key-length");
      // The two-argument reads return the given default when the value is absent, which the four
      // reads above do not do.
      this.type = getStringValue("type", "");
      this.keyType = getStringValue("key-type", KeyType.HASH.getType());
      this.encodedKey = getStringValue("encoded-key", "");
    }

    /**
     * type, keyType and encodedKey are not compared, so two settings that differ only in these are
     * equal.
     */
    public boolean equals(Object obj) {
      if ((obj == null) || (!(obj instanceof EncryptionSettings))) {
        return false;
      }
      EncryptionSettings other = (EncryptionSettings)obj;
      if (!StringSplitter.isEqual(this.algorithm, other.algorithm)) {
        return false;
      }
      if (!StringSplitter.isEqual(this.mode, other.mode)) {
        return false;
      }
      if (!StringSplitter.isEqual(this.key, other.key)) {
        return false;
      }
      return this.keyLength == other.keyLength;
    }

    public String toString()
    {
      // The key is masked, and type, keyType and encodedKey are left out of the text.
      return new StringBuffer().append("Encryption Settings: ").append("Algorithm = ").append(this.algorithm).append(", ").append("Mode = ").append(this.mode).append(", ").append("Key = ").append("********").append(", ").append("Key Length = ").append(this.keyLength).toString();
    }

    public final EncryptionSettings newDefault()
    {
      return copyTo(new EncryptionSettings());
    }

    /**
     * Unlike equals, this copies all seven fields; a null target yields a fresh copy from
     * newDefault.
     */
    public final EncryptionSettings copyTo(EncryptionSettings settings) {
      EncryptionSettings target;
      if ((target = settings) == null) {
        return newDefault();
      }
      target.setAllowMultiple(isAllowMultiple());
      target.algorithm = this.algorithm;
      target.mode = this.mode;
      target.key = this.key;
      target.keyLength = this.keyLength;
      target.type = this.type;
      target.keyType = this.keyType;
      target.encodedKey = this.encodedKey;
      return target;
    }

    public Object clone()
    {
      return newDefault();
    }
}
