// Stand-in for the laundry reader device (NFC, talks to HostAPDUService): builds the frames a reader
// sends in the protocol of src/main/cpp/laundroworks-nfc-lib.c (layout and encoding described
// there), reads the phone's answers, and with tap() runs a whole exchange as the device does:
// SELECT, then BASIC_INFO, or MACHINE_MY_INFO and the payment (or an error frame), or the
// value-added card frames.
package standin;

import android.nfc.cardemulation.HostApduService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Reader {
    public static final int[] AID = {0xF0, 0x4C, 0x41, 0x55, 0x4E, 0x44, 0x52, 0x59, 0x01};
    public static final int VAC_STATUS = 0x64;

    // The device's set-up
    public int readerType;
    public int numberId;
    public int customerId;
    public int locationId;
    public int status;
    public int unit;
    public int mode = 1;
    public int cost;            // cents, announced in MACHINE_MY_INFO
    public int charge;          // cents the machine takes at payment (e.g. a discounted price, extra time); 0: cost
    public boolean infoOnly;    // the machine only shows its info (BASIC_INFO)
    public int activationType;
    public int followUpType;
    public int followUpCost;
    public int followUpTime;
    public boolean internetAvailable = true;
    public int reloadOptions;   // bit 0 cash, bit 1 payment card

    // What the phone told in its MY_INFO (or GET_INFO) answer
    public long account;
    public int phoneCustomerId;
    public int phoneLocationId;
    public int balance;
    public int freeBalance;
    public int validationSeqNum;
    public boolean openLoopPayment;
    public int openLoopBalance;

    private static int nextKey = 0x5C;

    public Reader(int customerId, int locationId, int readerType, int numberId, int unit, int cost) {
        this.customerId = customerId;
        this.locationId = locationId;
        this.readerType = readerType;
        this.numberId = numberId;
        this.unit = unit;
        this.cost = cost;
    }

    /** Runs one tap against the service; returns the phone's decoded answers, in order. */
    public List<int[]> tap(HostApduService service) {
        List<int[]> answers = new ArrayList<>();
        int[] answer = send(service, select(), answers);
        if (answer != null && answer[0] == 0x01) {
            boolean vac = status == VAC_STATUS;
            if (phoneCustomerId != customerId) {
                send(service, error(0x88), answers);
            } else if (phoneLocationId != locationId && !vac) {
                send(service, error(0x89), answers);
            } else if (infoOnly) {
                send(service, basicInfo(), answers);
            } else if (vac) {
                answer = send(service, vacMyInfo(), answers);
                if (answer != null && answer[0] == 0x44) {
                    send(service, vacReloadRequestOk(), answers);
                }
            } else {
                answer = send(service, machineMyInfo(), answers);
                if (answer != null && answer[0] == 0x03) {
                    byte[] payment = paymentOk();
                    send(service, (payment != null) ? payment : error(0x90), answers);
                }
            }
        }
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        return answers;
    }

    private int[] send(HostApduService service, byte[] frame, List<int[]> answers) {
        // The service's answer is read straight from the return value, so a null return counts as
        // no answer and ends the tap. On Android, by contrast, a service may return null and send
        // its answer later through sendResponseApdu. That later answer never reaches this stub,
        // because it has no sendResponseApdu path.
        int[] answer = read(service.processCommandApdu(frame, null));
        answers.add(answer);
        if (answer != null && answer[0] == 0x01 && answer.length >= 24) {
            account = number(answer, 1, 4);
            phoneCustomerId = (int) number(answer, 5, 3);
            phoneLocationId = (int) number(answer, 8, 3);
            balance = (int) number(answer, 11, 3);
            freeBalance = (int) number(answer, 14, 3);
            validationSeqNum = (int) number(answer, 17, 2);
            openLoopPayment = answer[19] != 0;
            openLoopBalance = (int) number(answer, 20, 3);
        } else if (answer != null && answer[0] == 0x02 && answer.length >= 6) {
            account = number(answer, 1, 4);
        }
        return answer;
    }

    public static byte[] select() {
        byte[] apdu = {0x00, (byte) 0xA4, 0x04, 0x00, (byte) AID.length, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x00};
        for (int i = 0; i < AID.length; i++) {
            apdu[5 + i] = (byte) AID[i];
        }
        return apdu;
    }

    public static byte[] error(int code) {
        return frame(code);
    }

    public byte[] basicInfo() {
        return frame(0x30, 0x01, readerType, numberId, b(customerId, 2), b(customerId, 1), b(customerId, 0),
                b(locationId, 2), b(locationId, 1), b(locationId, 0), status, mode);
    }

    public byte[] machineMyInfo() {
        return frame(myInfo(0x21, 0, b(cost, 2), b(cost, 1), b(cost, 0)));
    }

    public byte[] vacMyInfo() {
        return frame(myInfo(0x41));
    }

    private int[] myInfo(int command, int... rest) {
        int[] head = {command, 0x01, readerType, numberId, b(customerId, 2), b(customerId, 1), b(customerId, 0),
                b(locationId, 2), b(locationId, 1), b(locationId, 0), status, unit, mode};
        int[] all = Arrays.copyOf(head, head.length + rest.length);
        System.arraycopy(rest, 0, all, head.length, rest.length);
        return all;
    }

    /** The payment frame from the last MY_INFO answer, or null when the funds do not cover it. */
    public byte[] paymentOk() {
        int amount = (charge > 0) ? charge : cost;
        int newBalance = balance;
        int newFreeBalance = freeBalance;
        boolean freeEligible = (unit == 1 && (readerType == 0 || readerType == 1)) || (unit == 2 && readerType == 1);
        if (openLoopPayment) {
            if (amount > balance + openLoopBalance) {
                return null;
            }
            newBalance = Math.max(0, balance - amount);
        } else {
            int fromFree = freeEligible ? Math.min(freeBalance, amount) : 0;
            if (amount - fromFree > balance) {
                return null;
            }
            newFreeBalance -= fromFree;
            newBalance -= amount - fromFree;
        }
        int vsn = (validationSeqNum + 1) & 0xFFFF;
        return frame(0x23, 0x01, readerType, numberId, unit, b(amount, 2), b(amount, 1), b(amount, 0),
                b(newBalance, 2), b(newBalance, 1), b(newBalance, 0), b(newFreeBalance, 2), b(newFreeBalance, 1), b(newFreeBalance, 0),
                b(vsn, 1), b(vsn, 0), status, activationType, followUpType, b(followUpCost, 2), b(followUpCost, 1), b(followUpCost, 0), followUpTime);
    }

    public byte[] vacReloadRequestOk() {
        return frame(0x44, 0x01, readerType, numberId, status, internetAvailable ? 1 : 0, reloadOptions);
    }

    /** Encodes a reader frame from its plain payload (without the checksum, which is added). */
    public static byte[] frame(int... payload) {
        int n = payload.length + 1;
        int[] plain = Arrays.copyOf(payload, n);
        plain[n - 1] = checksum(plain, n - 1);
        int key = nextKey;
        nextKey = (nextKey * 37 + 29) & 0xFF;
        int[] coded = scramble(key, plain);
        byte[] apdu = new byte[5 + n];
        apdu[0] = (byte) 0x80;
        apdu[1] = (byte) 0xD0;
        apdu[2] = (byte) key;
        apdu[3] = (byte) (((key + n + plain[0]) & 0xFF) ^ 0xA5);
        apdu[4] = (byte) n;
        for (int i = 0; i < n; i++) {
            apdu[5 + i] = (byte) coded[i];
        }
        return apdu;
    }

    /** Decodes a phone answer: [status, data..., checksum], or null if it is malformed. */
    public static int[] read(byte[] response) {
        if (response == null || response.length < 5 || response[response.length - 2] != (byte) 0x90) {
            return null;
        }
        int n = response.length - 3;
        int[] coded = new int[n];
        for (int i = 0; i < n; i++) {
            coded[i] = response[1 + i] & 0xFF;
        }
        int[] plain = scramble(response[0] & 0xFF, coded);
        return (checksum(plain, n - 1) == plain[n - 1]) ? plain : null;
    }

    private static int[] scramble(int key, int[] in) {
        int[] out = new int[in.length];
        int s = key;
        for (int i = 0; i < in.length; i++) {
            s = (5 * s + 0x3B) & 0xFF;
            out[i] = (in[i] ^ s) & 0xFF;
        }
        return out;
    }

    private static int checksum(int[] data, int n) {
        int sum = 0;
        for (int i = 0; i < n; i++) {
            sum += data[i];
        }
        return ~sum & 0xFF;
    }

    private static int b(int value, int index) {
        return (value >> (8 * index)) & 0xFF;
    }

    private static long number(int[] data, int at, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            value = value * 256 + data[at + i];
        }
        return value;
    }
}
