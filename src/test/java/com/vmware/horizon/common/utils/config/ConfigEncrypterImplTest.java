package com.vmware.horizon.common.utils.config;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class ConfigEncrypterImplTest {

    private Path folder;
    private ConfigEncrypterImpl encrypter;

    @BeforeClass
    public void createKeyStore() throws Exception {
        folder = Files.createTempDirectory("configstore");
        encrypter = new ConfigEncrypterImpl(new ConfigEncrypterKeyMgmt(folder.resolve("sub").toString()));
    }

    @AfterClass(alwaysRun = true)
    public void removeKeyStore() throws Exception {
        FileUtils.deleteDirectory(folder.toFile());
    }

    @Test
    public void firstUseCreatesKeyStoreAndPasswordWithKeyVersionOne() {
        assertTrue(Files.exists(folder.resolve("sub").resolve(ConfigEncrypterKeyMgmt.KEYSTORE_FILE)));
        assertTrue(Files.exists(folder.resolve("sub").resolve(ConfigEncrypterKeyMgmt.PASSWORD_FILE)));
        assertTrue(encrypter.encrypt("x").startsWith("1:"));
    }

    @Test
    public void encryptedValueDecryptsToTheClearTextAndDiffersEachTime() {
        String clear = "db password \u00e9\u2713";

        String first = encrypter.encrypt(clear);
        String second = encrypter.encrypt(clear);

        assertNotEquals(first, second);
        assertFalse(first.contains(clear));
        assertEquals(encrypter.decrypt(first), clear);
        assertEquals(encrypter.decrypt(second), clear);
        assertEquals(encrypter.decrypt(encrypter.encrypt("")), "");
        assertNull(encrypter.encrypt((String) null));
        assertNull(encrypter.decrypt(null));
    }

    @Test
    public void keyStoreReopenedFromTheFolderDecryptsEarlierValues() {
        String encrypted = encrypter.encrypt("secret");

        ConfigEncrypterImpl reopened =
                new ConfigEncrypterImpl(new ConfigEncrypterKeyMgmt(folder.resolve("sub").toString()));

        assertEquals(reopened.decrypt(encrypted), "secret");
    }

    @Test
    public void tamperedCiphertextFailsAuthentication() {
        String encrypted = encrypter.encrypt("secret");
        byte[] data = Base64.getDecoder().decode(encrypted.substring(2));
        data[data.length - 1] ^= 1;

        expectThrows(IllegalStateException.class,
                () -> encrypter.decrypt("1:" + Base64.getEncoder().encodeToString(data)));
    }

    @Test
    public void valueWithoutVersionOrWithUnknownVersionIsRejected() {
        String body = encrypter.encrypt("secret").substring(2);

        expectThrows(IllegalArgumentException.class, () -> encrypter.decrypt(body));
        expectThrows(IllegalArgumentException.class, () -> encrypter.decrypt(":" + body));
        expectThrows(IllegalArgumentException.class, () -> encrypter.decrypt("7:" + body));
    }
}
