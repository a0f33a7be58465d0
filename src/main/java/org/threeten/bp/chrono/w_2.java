/*
 * Date type built around a single final value c. Day, month and epoch-day queries and arithmetic
 * go to c, while YEAR, YEAR_OF_ERA, ERA and PROLEPTIC_MONTH are computed from the year that x()
 * returns. Changes made through c pass through G, which returns this instance when nothing
 * changed. Serialization swaps in a u_2 tagged 7, and K and F write and read the year, month and
 * day in one fixed order.
 */
package org.threeten.bp.chrono;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.threeten.bp.temporal.ChronoField;
import org.threeten.bp.temporal.TemporalField;
import org.threeten.bp.temporal.UnsupportedTemporalTypeException;
import org.threeten.bp.temporal.ValueRange;

public final class w_2 extends a_2<w_2> {
    /**
     * Final and set only in the constructor. equals, toEpochDay and every delegated query depend
     * on it.
     */
    private final fa.f_2 c;

    w_2(fa.f_2 localDate) {
        ga.d_2.i(localDate, "date");
        this.c = localDate;
    }

    @Override
    public v_2 i() {
        return v_2.f;
    }

    @Override
    public x_2 j() {
        return (x_2) super.j();
    }

    @Override
    public ValueRange range(TemporalField temporalField) {
        // Fields outside ChronoField compute their own range through rangeRefinedBy, and
        // unsupported ChronoFields throw UnsupportedTemporalTypeException.
        if (!(temporalField instanceof ChronoField)) {
            return temporalField.rangeRefinedBy(this);
        }
        if (isSupported(temporalField)) {
            ChronoField chronoField = (ChronoField) temporalField;
            switch (chronoField) {
                case DAY_OF_MONTH:
                case DAY_OF_YEAR:
                case ALIGNED_WEEK_OF_MONTH:
                    return this.c.range(temporalField);
                case YEAR_OF_ERA:
                    ValueRange range = ChronoField.YEAR.range();
                    // YEAR_OF_ERA starts at 1, and its upper bound is taken from
                    // ChronoField.YEAR's range shifted by 543. The negated d() form is used when
                    // x() <= 0 and c() is used otherwise.
                    return ValueRange.of(1L, x() <= 0 ? -(range.d() + 543L) + 1L : 543L + range.c());
                default:
                    return i().s(chronoField);
            }
        }
        throw new UnsupportedTemporalTypeException("Unsupported field: " + temporalField);
    }

    @Override
    public long getLong(TemporalField temporalField) {
        if (!(temporalField instanceof ChronoField)) {
            return temporalField.getFrom(this);
        }
        switch ((ChronoField) temporalField) {
            case YEAR_OF_ERA:
                int year = x();
                // Years below 1 count backwards: year 0 gives 1, year -5 gives 6, and 2566 stays
                // 2566. ERA is 0 for those years and 1 otherwise.
                return year < 1 ? 1 - year : year;
            case PROLEPTIC_MONTH:
                return w();
            case YEAR:
                return x();
            case ERA:
                return x() < 1 ? 0 : 1;
            default:
                return this.c.getLong(temporalField);
        }
    }

    /**
     * Counts months from year zero: with x() = 2566 and c.D() = 3 it gives 2566 * 12 + 3 - 1 =
     * 30794.
     */
    private long w() {
        return x() * 12L + this.c.D() - 1L;
    }

    // The year of this calendar is the ISO year shifted by 543.
    private int x() {
        return this.c.F() + 543;
    }

    @Override
    public w_2 e(org.threeten.bp.temporal.f_2 temporalAdjuster) {
        return (w_2) super.e(temporalAdjuster);
    }

    @Override
    public w_2 a(TemporalField temporalField, long j) {
        if (!(temporalField instanceof ChronoField)) {
            return temporalField.adjustInto(this, j);
        }
        ChronoField chronoField = (ChronoField) temporalField;
        // An unchanged value returns this at once, so the cases below only run for a real change.
        if (getLong(chronoField) == j) {
            return this;
        }
        switch (chronoField) {
            case YEAR_OF_ERA:
            case YEAR:
            case ERA:
                // The year fields first pass j through i().s(field).a(j, field), and the int
                // result is moved back by 543 before it reaches c.e0.
                int validValue = i().s(chronoField).a(j, chronoField);
                switch (chronoField) {
                    case YEAR_OF_ERA:
                        // In a year of 1 or more, a value of 2566 passes 2023; otherwise a value
                        // of 6 passes (1 - 6) - 543 = -548.
                        return G(this.c.e0(x() >= 1 ? validValue - 543 : (1 - validValue) - 543));
                    case YEAR:
                        return G(this.c.e0(validValue - 543));
                    case ERA:
                        // The early return guarantees the era differs, so the year is mirrored:
                        // with x() = 2566 it passes (1 - 2566) - 543 = -3108.
                        return G(this.c.e0((1 - x()) - 543));
                    default:
                        return G(this.c.a(temporalField, j));
                }
            case PROLEPTIC_MONTH:
                // j is passed to i().s(field).b for its effect only, and the date then moves by
                // the difference: with w() = 30794 and j = 30800 it calls s(6).
                i().s(chronoField).b(j, chronoField);
                return s(j - w());
            default:
                return G(this.c.a(temporalField, j));
        }
    }

    /**
     * r, s and t each hand j to one method of c and wrap the result through G.
     */
    @Override
    w_2 r(long j) {
        return G(this.c.S(j));
    }

    @Override
    w_2 s(long j) {
        return G(this.c.T(j));
    }

    @Override
    w_2 t(long j) {
        return G(this.c.V(j));
    }

    private w_2 G(fa.f_2 localDate) {
        // Returning this for an equal value avoids creating a new object when an operation has no
        // effect.
        return localDate.equals(this.c) ? this : new w_2(localDate);
    }

    @Override
    public final c_2<w_2> g(fa.h_2 localTime) {
        return (c_2<w_2>) super.g(localTime);
    }

    @Override
    public long toEpochDay() {
        return this.c.toEpochDay();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof w_2) {
            return this.c.equals(((w_2) obj).c);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the id of i() with c's hash, which stays consistent with equals because equal
        // objects share an equal c.
        return i().getId().hashCode() ^ this.c.hashCode();
    }

    @Override
    public w_2 c(long j, org.threeten.bp.temporal.l_2 temporalUnit) {
        return (w_2) super.c(j, temporalUnit);
    }

    @Override
    public w_2 f(long j, org.threeten.bp.temporal.l_2 temporalUnit) {
        return (w_2) super.f(j, temporalUnit);
    }

    /**
     * Java serialization calls this, so the stream holds a u_2 tagged 7 in place of this object.
     */
    private Object writeReplace() {
        return new u_2((byte) 7, this);
    }

    void K(DataOutput dataOutput) throws IOException {
        // The year is written as an int and the month and day as single bytes; F must read them in
        // exactly this order.
        dataOutput.writeInt(get(ChronoField.YEAR));
        dataOutput.writeByte(get(ChronoField.MONTH_OF_YEAR));
        dataOutput.writeByte(get(ChronoField.DAY_OF_MONTH));
    }

    static b_2 F(DataInput dataInput) throws IOException {
        // Reads back K's int and two bytes in the same order and rebuilds the value through
        // v_2.f.p.
        return v_2.f.p(dataInput.readInt(), dataInput.readByte(), dataInput.readByte());
    }
}
