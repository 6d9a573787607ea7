/*
 * Holds one touch event in mutable fields, so a report can be filled in, copied into another
 * instance and compared field by field.
 */
package kr.co.talralix.pdfront.nativeinterface;

public class TouchReport {
        public static final int HID_RPT_ID_TOUCH_INFO = 0x10;
        public static final int HID_RPT_ID_TOUCH_INPUT = 0x01;

        public int reportId;

        public int x;
        public int y;
        public int downUp;

        /**
         * Writes all four fields into dst, overwriting what it held, rather than returning a new
         * object.
         */
        public void copy(TouchReport dst) {
                dst.reportId = this.reportId;
                dst.x = this.x;
                dst.y = this.y;
                dst.downUp = this.downUp;
        }

        public boolean same(TouchReport other) {
                return (this.reportId == other.reportId &&
                        this.x == other.x &&
                        this.y == other.y &&
                        this.downUp == other.downUp);
        }
}
