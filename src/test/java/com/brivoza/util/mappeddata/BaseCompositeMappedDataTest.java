/*
 * Binds an Order bean to a composite mapped data through a simple mapped data, maps field names to
 * bean attributes, and checks that values set on the composite are converted into the bean,
 * unmapped fields stay in the composite, and bad attributes or conversions fail with named error
 * codes.
 */
package com.brivoza.util.mappeddata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class BaseCompositeMappedDataTest {

    /**
     * Public with getter and setter pairs, which addMap looks up by attribute name, for example
     * "number" for getNumber and setNumber.
     */
    public static class Order {
        private int number;
        private String customer;
        private BigDecimal amount;
        public int getNumber() { return number; }
        public void setNumber(int number) { this.number = number; }
        public String getCustomer() { return customer; }
        public void setCustomer(String customer) { this.customer = customer; }
        public BigDecimal getAmount() { return amount; }
        public void setAmount(BigDecimal amount) { this.amount = amount; }
    }

    @Test
    void fieldsMappedToBeanAttributesReadAndWriteTheBean() throws Exception {
        Order order = new Order();
        BaseCompositeMappedData data = new BaseCompositeMappedData();
        // Fields later mapped on orderData are then read and written through data against this
        // order.
        BaseSimpleMappedData orderData = (BaseSimpleMappedData) data.createSimpleMappedData(order);
        orderData.addMap("DOCO", "number");
        orderData.addMap("AN8", "customer");
        orderData.addMap("AEXP", "amount");

        // values are converted to the type of the set method
        data.setString("DOCO", "4711");
        // The Integer 1001 reaches the String setter as "1001".
        data.setObject("AN8", new Integer(1001));
        // The double 12.5 arrives as a BigDecimal equal to new BigDecimal("12.5"), scale 1
        // included, since BigDecimal.equals compares scale.
        data.setDouble("AEXP", 12.5);
        assertEquals(4711, order.getNumber());
        assertEquals("1001", order.getCustomer());
        assertEquals(new BigDecimal("12.5"), order.getAmount());
        // Read back through getNumber and returned as an int.
        assertEquals(4711, data.getInt("DOCO"));

        // fields of no map are held by the composite itself
        data.setString("NOTE", "rush");
        assertEquals("rush", data.getString("NOTE"));
        assertTrue(data.isFieldSet("AN8") && data.isFieldSet("NOTE"));

        // The bean has no attribute of that name.
        MappedDataException e = assertThrows(MappedDataException.class, () -> orderData.addMap("X", "noSuchAttribute"));
        assertEquals("ATTRIBUTE_NOT_DEFINED", e.getErrorCodeName());
        // "not a number" cannot be converted for the int setter.
        e = assertThrows(MappedDataException.class, () -> data.setString("DOCO", "not a number"));
        assertEquals("DATA_CONVERSION_NOT_VALID", e.getErrorCodeName());
    }
}
