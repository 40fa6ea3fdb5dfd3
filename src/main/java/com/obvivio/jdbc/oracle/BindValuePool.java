/*
 * Pools BindValue objects for reuse. acquire hands out the next slot and reuses an earlier
 * instance when one is there, while reset releases them all at once and keeps the instances. count
 * marks how many are in use, and slots past it may hold idle instances.
 */
package com.obvivio.jdbc.oracle;

public class BindValuePool {
    private static String footprint = "$Revision: #2 $";
    public BindValue[] values;
    private int count;

    public BindValuePool() {
        this.values = null;
    }

    /**
     * Closes the stream of each in-use value, ignoring close errors, then marks every slot free.
     */
    public void reset() {
        for (int i = 0; i < this.count; ++i) {
            final BindValue bindValue = this.values[i];
            if (bindValue.stream != null) {
                try {
                    bindValue.stream.close(false);
                }
                catch (Exception ex) {}
                bindValue.stream = null;
            }
        }
        this.count = 0;
    }

    public BindValue acquire() {
        BindValue bindValue;
        if (this.values == null) {
            this.values = new BindValue[5];
            bindValue = new BindValue();
        }
        else if (this.count >= this.values.length) {
            this.grow();
            bindValue = new BindValue();
        }
        else {
            bindValue = this.values[this.count];
            if (bindValue == null) {
                bindValue = new BindValue();
            }
            else {
                // A reused instance has only locator and stringValue cleared, so callers must
                // reset the rest.
                bindValue.locator = null;
                bindValue.stringValue = null;
            }
        }
        this.values[this.count++] = bindValue;
        return bindValue;
    }

    public boolean isEmpty() {
        return this.values == null || this.count == 0;
    }

    /**
     * The new capacity is count + 5, and only the first count entries are copied. When called from
     * acquire, count equals the array length, so 5 full slots grow to 10.
     */
    public void grow() {
        if (this.values == null) {
            this.values = new BindValue[5];
        }
        else {
            final BindValue[] values = new BindValue[this.count + 5];
            for (int i = 0; i < this.count; ++i) {
                values[i] = this.values[i];
            }
            this.values = values;
        }
    }

    public int size() {
        if (this.values == null) {
            return 0;
        }
        return this.count;
    }
}
