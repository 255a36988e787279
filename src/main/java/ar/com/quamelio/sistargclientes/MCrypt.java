package ar.com.quamelio.sistargclientes;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// mcrypt-style encryption, as PHP's mcrypt_encrypt does it: AES in CBC mode, the text padded with zero bytes
public class MCrypt {
    private final IvParameterSpec ivspec = new IvParameterSpec("qSistArgIv16Byte".getBytes(StandardCharsets.UTF_8));
    private final SecretKeySpec keyspec = new SecretKeySpec("qSistArgKey16Byt".getBytes(StandardCharsets.UTF_8), "AES");

    public byte[] encrypt(String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
        return cipher.doFinal(Arrays.copyOf(data, (data.length + 15) / 16 * 16));
    }
}
