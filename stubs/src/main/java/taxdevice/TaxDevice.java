// Stand-in for the tax device (or issuing server) that signs and numbers invoices: a plain device
// in memory, not the real one. Each device keeps its invoice code and its next invoice number, and
// issuing assigns them with the issue time and moves the number on. A device that has issued
// nothing yet starts with the code made of its own number (12 digits) and number 00000001.
package taxdevice;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TaxDevice {
    private static final Map<String, long[]> DEVICES = new HashMap<>();

    public static class Invoice {
        public final String code;
        public final String no;
        public final Date time;

        Invoice(long[] device, Date time) {
            this.code = String.format("%012d", device[0]);
            this.no = String.format("%08d", device[1]);
            this.time = time;
        }
    }

    private static long[] device(String devNo) {
        String digits = devNo.replaceAll("\\D", "");
        long code = digits.isEmpty() ? 0L : Long.parseLong(digits.substring(Math.max(0, digits.length() - 12)));
        return DEVICES.computeIfAbsent(devNo, no -> new long[] {code, 1L});
    }

    /** The code and number that the device gives its next invoice. */
    public static synchronized Invoice next(String devNo) {
        return new Invoice(device(devNo), null);
    }

    /** Issues one invoice: its code, number and issue time. */
    public static synchronized Invoice issue(String devNo) {
        long[] device = device(devNo);
        Invoice invoice = new Invoice(device, new Date());
        device[1]++;
        return invoice;
    }
}
