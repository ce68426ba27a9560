/*
 * Unit tests of UtilitiesSDK's crypto helpers, each checked against an independent result. PBKDF2
 * key derivation is compared with the JDK's, and encrypt/decrypt is round-tripped over listed
 * algorithm, key and mode combinations. AES and SHA-256 outputs are compared with known answers,
 * and bad cipher parameters with their error codes. White-box AES with a WBCTable is compared with
 * plain AES, and secure channel messages go through generate, parse and a MAC check. Every call
 * returns a response object, read through getOutputData or getReturnCode.
 */
package com.cyvevex.digipass.sdk.utils.utilities;

import static com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK.bytesToHexa;
import static com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK.hexaToBytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessage;
import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessageParser;
import com.cyvevex.digipass.sdk.utils.utilities.wbc.WBCTable;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.Test;

public class UtilitiesSDKTest {

    /**
     * Random bytes of the given length from the SDK's own generator, used for keys, IVs, counters
     * and data.
     */
    private static byte[] random(int size) {
        return UtilitiesSDK.generateRandomByteArray(size).getOutputData();
    }

    @Test
    public void deriveKeyIsStandardPbkdf2HmacSha256() throws Exception {
        byte[] salt = random(16);
        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("pass1234".toCharArray(), salt, 1000, 40 * 8)).getEncoded();
        // Algorithm code 3 must match HMAC-SHA256 PBKDF2; the length 40 is in bytes, which is why
        // the JDK spec asks for 40 * 8 bits.
        assertArrayEquals(expected, UtilitiesSDK.deriveKey((byte) 3, "pass1234".getBytes(), salt, 1000, 40).getOutputData());
    }

    @Test
    public void encryptThenDecryptGivesInputBack() {
        // Each row is {algorithm code, key length, IV length}: code 1 with 8-byte keys and IVs,
        // code 2 with 16- or 24-byte keys, code 3 with 16- or 32-byte keys and 16-byte IVs.
        int[][] algoKeyBlock = {{1, 8, 8}, {2, 16, 8}, {2, 24, 8}, {3, 16, 16}, {3, 32, 16}};
        for (int[] a : algoKeyBlock) {
            for (byte mode = 1; mode <= 4; mode++) {
                byte[] key = random(a[1]);
                byte[] iv = random(a[2]);
                // Modes 1 and 2 get 32 bytes, whole blocks for both IV lengths. Modes 3 and 4 get
                // 13 bytes, less than one block, and the equal-length check below shows they take
                // it without padding.
                byte[] data = random(mode >= 3 ? 13 : 32);
                byte[] enc = UtilitiesSDK.encrypt((byte) a[0], mode, key, iv, data).getOutputData();
                assertEquals(data.length, enc.length);
                assertArrayEquals(data, UtilitiesSDK.decrypt((byte) a[0], mode, key, iv, enc).getOutputData());
            }
        }
    }

    @Test
    public void aesAndSha256MatchKnownAnswers() {
        // FIPS-197 C.1 (ECB); SP 800-38A F.3.13 (CFB128) and F.5.1 (CTR); FIPS 180-2 "abc"
        assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A", bytesToHexa(UtilitiesSDK.encrypt((byte) 3, (byte) 1,
                hexaToBytes("000102030405060708090A0B0C0D0E0F"), null,
                hexaToBytes("00112233445566778899AABBCCDDEEFF")).getOutputData()));
        // Code 3 in mode 1 needs no IV, so null is passed. Modes 3 and 4 share this key and
        // plaintext and differ only in their IV, and each known answer covers one 16-byte block.
        byte[] key = hexaToBytes("2B7E151628AED2A6ABF7158809CF4F3C");
        byte[] plain = hexaToBytes("6BC1BEE22E409F96E93D7E117393172A");
        assertEquals("3B3FD92EB72DAD20333449F8E83CFB4A", bytesToHexa(UtilitiesSDK.encrypt((byte) 3, (byte) 3,
                key, hexaToBytes("000102030405060708090A0B0C0D0E0F"), plain).getOutputData()));
        assertEquals("874D6191B620E3261BEF6864990DB6CE", bytesToHexa(UtilitiesSDK.encrypt((byte) 3, (byte) 4,
                key, hexaToBytes("F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF"), plain).getOutputData()));
        // Hash code 3 must give the 32-byte SHA-256 digest of "abc".
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
                bytesToHexa(UtilitiesSDK.hash((byte) 3, "abc".getBytes()).getOutputData()));
    }

    @Test
    public void badCipherParametersReturnTheirCodes() {
        // A 15-byte key gives -4204 for code 3. Decryption in mode 4 with a null IV and 5 bytes of
        // data gives -4232.
        assertEquals(-4204, UtilitiesSDK.encrypt((byte) 3, (byte) 1, new byte[15], null, new byte[16]).getReturnCode());
        assertEquals(-4232, UtilitiesSDK.decrypt((byte) 3, (byte) 4, new byte[16], null, new byte[5]).getReturnCode());
    }

    @Test
    public void whiteBoxAesCtrDecryptsWhatItEncrypted() {
        byte[] key = random(16);
        WBCTable table = new WBCTable(key);
        // 21 bytes is one full block plus 5, so the counter must advance once and a partial last
        // block must be handled.
        byte[] data = random(21);
        byte[] counter = random(16);
        byte[] enc = UtilitiesSDK.encryptAESCTR(table, data, counter).getOutputData();
        assertArrayEquals(data, UtilitiesSDK.decryptAESCTR(table, enc, counter).getOutputData());
        // The master-key variants take no table and no key, so they can only be checked to round
        // trip.
        enc = UtilitiesSDK.encryptAESCTRWithMasterKey(data, counter).getOutputData();
        assertArrayEquals(data, UtilitiesSDK.decryptAESCTRWithMasterKey(enc, counter).getOutputData());
        // One white-box block encryption must equal mode 1 AES of the same 16 bytes under the key
        // the table was built from.
        assertArrayEquals(UtilitiesSDK.encrypt((byte) 3, (byte) 1, key, null, counter).getOutputData(),
                UtilitiesSDK.encryptAESBlock(table, counter).getOutputData());
    }

    @Test
    public void secureChannelMessageParsesBackAndAChangedByteFailsItsMac() {
        byte[] key = random(32);
        byte[] nonce = hexaToBytes("0102030405060708");
        // Type 5, serial "SN42", an 8-byte nonce and a 32-byte key give a message whose raw data
        // is hex text. The parser recovers the header fields without the key; only decryptBody
        // needs it.
        String raw = UtilitiesSDK.generateSecureChannelMessage(new UtilitiesSDKSecureChannelMessage(
                (byte) 5, "SN42", nonce, "body".getBytes(), key)).getMessage().getRawData();
        UtilitiesSDKSecureChannelMessage parsed = UtilitiesSDKSecureChannelMessageParser.parseSecureChannelMessage(raw).getMessage();
        assertEquals(5, parsed.getMessageType());
        assertEquals("SN42", parsed.getSerialNumber());
        assertArrayEquals(nonce, parsed.getNonce());
        assertArrayEquals("body".getBytes(), UtilitiesSDKSecureChannelMessageParser.decryptBody(parsed, key).getOutputData());
        // The hex digit at index 40 is switched between '0' and '1'. Parsing still succeeds, but
        // decryptBody returns code -4252 instead of the body.
        String changed = raw.substring(0, 40) + (raw.charAt(40) == '0' ? '1' : '0') + raw.substring(41);
        assertEquals(-4252, UtilitiesSDKSecureChannelMessageParser.decryptBody(
                UtilitiesSDKSecureChannelMessageParser.parseSecureChannelMessage(changed).getMessage(), key).getReturnCode());
    }
}
