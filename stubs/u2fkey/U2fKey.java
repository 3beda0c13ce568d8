// Stand-in for a FIDO U2F security key on Bluetooth LE (FIDO service 0xFFFD): it advertises through
// Robolectric's BluetoothLeScanner shadow, accepts pairing, serves the FIDO GATT service through
// U2fKeyShadows.Gatt and answers U2F register/authenticate APDUs with real P-256 keys and signatures.
package u2fkey;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V1TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class U2fKey {

    static final UUID SERVICE = UUID.fromString("0000FFFD-0000-1000-8000-00805F9B34FB");
    static final UUID CONTROL_POINT = UUID.fromString("F1D0FFF1-DEAA-ECEE-B42F-C9BA7ED623BB");
    static final UUID STATUS = UUID.fromString("F1D0FFF2-DEAA-ECEE-B42F-C9BA7ED623BB");
    static final UUID CONTROL_POINT_LENGTH = UUID.fromString("F1D0FFF3-DEAA-ECEE-B42F-C9BA7ED623BB");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final int MTU_PAYLOAD = 20;
    private static final byte CMD_KEEPALIVE = (byte) 0x82, CMD_MSG = (byte) 0x83;

    private final BluetoothDevice device;
    private final KeyPair attestationKey;
    private final byte[] attestationCert;
    private final Map<String, KeyPair> keys = new HashMap<>();
    private final Map<String, byte[]> keyApps = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** The radio: one thread, so the key answers requests in the order they were sent. */
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "u2f-key-radio");
        t.setDaemon(true);
        return t;
    });
    private U2fKeyShadows.Gatt link;
    private volatile boolean notifying;
    private ByteArrayOutputStream frame;
    private int frameLength;
    private int counter;

    /** Powers the key on: it advertises the FIDO service and accepts pairing. */
    public U2fKey(String address) throws GeneralSecurityException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName("U2F Key");
        shadowDevice.setCreatedBond(true);
        shadowDevice.setGattConnectionInterceptor(this::attach);
        attestationKey = newKeyPair();
        attestationCert = selfSignedCertificate(attestationKey);
        byte[] advertisement = {
                2, 0x01, 0x06,                              // flags: LE general discoverable
                3, 0x03, (byte) 0xFD, (byte) 0xFF,          // complete 16-bit service list: FFFD
                5, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x01, 0x00, // manufacturer data, test company id
                8, 0x09, 'U', '2', 'F', ' ', 'K', 'e', 'y'};  // complete local name
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -48,
                SystemClock.elapsedRealtimeNanos()));
    }

    /** The key drops the link, as when it goes out of range; returns once the phone has seen it. */
    public void disconnect() throws InterruptedException {
        final U2fKeyShadows.Gatt gatt = link;
        final CountDownLatch dropped = new CountDownLatch(1);
        answer(() -> {
            gatt.notifyDisconnection(device.getAddress());
            dropped.countDown();
        });
        dropped.await(5, TimeUnit.SECONDS);
    }

    private void attach(BluetoothGatt gatt) {
        link = Shadow.extract(gatt);
        link.key = this;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic status = new BluetoothGattCharacteristic(STATUS,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        status.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(status);
        service.addCharacteristic(new BluetoothGattCharacteristic(CONTROL_POINT_LENGTH,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        link.addDiscoverableService(service);
        final U2fKeyShadows.Gatt gattLink = link;
        answer(() -> gattLink.notifyConnection(device.getAddress()));
    }

    /**
     * Runs a reply on the radio thread once the requesting thread has gone to wait for it (or after
     * a second), as a key's reply arrives after the request has been sent.
     */
    void answer(Runnable reply) {
        final Thread caller = Thread.currentThread();
        radio.execute(() -> {
            long end = System.currentTimeMillis() + 1000;
            while (caller.getState() == Thread.State.RUNNABLE && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
            reply.run();
        });
    }

    byte[] read(UUID characteristic) {
        return CONTROL_POINT_LENGTH.equals(characteristic)
                ? new byte[]{(byte) (MTU_PAYLOAD >> 8), (byte) MTU_PAYLOAD} : null;
    }

    void descriptorWritten(UUID descriptor, byte[] value) {
        if (CCCD.equals(descriptor)) {
            notifying = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
    }

    /** Takes one control point write: the first of a frame has cmd and length, later ones a sequence byte. */
    void written(UUID characteristic, byte[] packet) {
        if (!CONTROL_POINT.equals(characteristic)) {
            return;
        }
        // The command byte of the first packet and the sequence bytes are never checked, so a ping
        // (0x81) is parsed here as an APDU. A real key echoes a ping back.
        if (frame == null) {
            frameLength = ((packet[1] & 0xFF) << 8) | (packet[2] & 0xFF);
            frame = new ByteArrayOutputStream();
            frame.write(packet, 3, packet.length - 3);
        } else {
            frame.write(packet, 1, packet.length - 1);
        }
        if (frame.size() >= frameLength) {
            byte[] apdu = Arrays.copyOf(frame.toByteArray(), frameLength);
            frame = null;
            // A real U2F key answers a register or authenticate request with status 0x6985 until
            // the user touches it. This stub sends one keepalive and then answers at once, as if
            // it had been touched.
            send(CMD_KEEPALIVE, new byte[]{0x02}); // waiting for the user's touch
            send(CMD_MSG, process(apdu));
        }
    }

    private byte[] process(byte[] apdu) {
        int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, lc, off;
        if (apdu[4] == 0) {
            lc = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
            off = 7;
        } else {
            lc = apdu[4] & 0xFF;
            off = 5;
        }
        byte[] data = Arrays.copyOfRange(apdu, off, off + lc);
        try {
            switch (ins) {
                case 0x01:
                    return register(Arrays.copyOfRange(data, 0, 32), Arrays.copyOfRange(data, 32, 64));
                case 0x02:
                    return authenticate(p1, Arrays.copyOfRange(data, 0, 32), Arrays.copyOfRange(data, 32, 64),
                            Arrays.copyOfRange(data, 65, 65 + (data[64] & 0xFF)));
                default:
                    // The version request (0x03) also lands here and gets 0x6D00, unlike a real
                    // U2F key, which answers it with "U2F_V2".
                    return new byte[]{0x6D, 0x00};
            }
        } catch (GeneralSecurityException e) {
            return new byte[]{0x6F, 0x00};
        }
    }

    private byte[] register(byte[] challengeParam, byte[] appParam) throws GeneralSecurityException {
        KeyPair keyPair = newKeyPair();
        byte[] keyHandle = new byte[64];
        random.nextBytes(keyHandle);
        keys.put(Arrays.toString(keyHandle), keyPair);
        keyApps.put(Arrays.toString(keyHandle), appParam);
        byte[] publicKey = rawPublicKey((ECPublicKey) keyPair.getPublic());
        byte[] signature = sign(attestationKey, new byte[]{0}, appParam, challengeParam, keyHandle, publicKey);
        return concat(new byte[]{0x05}, publicKey, new byte[]{(byte) keyHandle.length}, keyHandle,
                attestationCert, signature, new byte[]{(byte) 0x90, 0x00});
    }

    private byte[] authenticate(int control, byte[] challengeParam, byte[] appParam, byte[] keyHandle)
            throws GeneralSecurityException {
        KeyPair keyPair = keys.get(Arrays.toString(keyHandle));
        if (keyPair == null || !Arrays.equals(appParam, keyApps.get(Arrays.toString(keyHandle)))) {
            return new byte[]{0x6A, (byte) 0x80};
        }
        if (control == 0x07) { // check-only: the handle is ours
            return new byte[]{0x69, (byte) 0x85};
        }
        byte[] presenceAndCounter = ByteBuffer.allocate(5).put((byte) 0x01).putInt(++counter).array();
        byte[] signature = sign(keyPair, appParam, presenceAndCounter, challengeParam);
        return concat(presenceAndCounter, signature, new byte[]{(byte) 0x90, 0x00});
    }

    /** Frames a reply (cmd, 2-byte length, data) into notifications of the control point length. */
    private void send(byte cmd, byte[] data) {
        byte[] out = concat(new byte[]{cmd, (byte) (data.length >> 8), (byte) data.length}, data);
        int pos = Math.min(MTU_PAYLOAD, out.length);
        notify(Arrays.copyOfRange(out, 0, pos));
        for (int seq = 0; pos < out.length; seq++) {
            int n = Math.min(MTU_PAYLOAD - 1, out.length - pos);
            notify(concat(new byte[]{(byte) seq}, Arrays.copyOfRange(out, pos, pos + n)));
            pos += n;
        }
    }

    private void notify(byte[] packet) {
        if (notifying && link != null) {
            link.notifyStatus(STATUS, packet);
        }
    }

    private static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private static byte[] rawPublicKey(ECPublicKey key) {
        return concat(new byte[]{0x04}, unsigned32(key.getW().getAffineX()), unsigned32(key.getW().getAffineY()));
    }

    private static byte[] unsigned32(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - n, out, 32 - n, n);
        return out;
    }

    private static byte[] sign(KeyPair keyPair, byte[]... parts) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(keyPair.getPrivate());
        for (byte[] part : parts) {
            signature.update(part);
        }
        return signature.sign();
    }

    private static byte[] selfSignedCertificate(KeyPair keyPair) throws GeneralSecurityException {
        try {
            AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
            X500Name name = new X500Name("CN=U2F Key Stand-in Attestation");
            V1TBSCertificateGenerator generator = new V1TBSCertificateGenerator();
            generator.setSerialNumber(new ASN1Integer(1));
            generator.setSignature(algorithm);
            generator.setIssuer(name);
            generator.setSubject(name);
            generator.setStartDate(new Time(new Date(0)));
            generator.setEndDate(new Time(new Date(4102444800000L)));
            generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));
            TBSCertificate tbs = generator.generateTBSCertificate();
            byte[] signature = sign(keyPair, tbs.getEncoded("DER"));
            // The attestation certificate is signed by its own key, unlike a real key's, which is
            // issued by its maker.
            return new DERSequence(new ASN1Encodable[]{tbs, algorithm, new DERBitString(signature)}).getEncoded("DER");
        } catch (java.io.IOException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
