/*
 * A single lazily created factory that builds order item link entities from two ids and a fresh
 * uid; unlike InvoiceFactory, it calls no save here.
 */
package app.adapters;

import app.entity.OrderItemLinkEntity;

import app.util.FormatUtil;

public class RangeFactory {

    private static RangeFactory instance = null;

    private RangeFactory() {

    }

    public static RangeFactory getInstance() {
        if (instance == null) {
            instance = new RangeFactory();
        }
        return instance;
    }

    public OrderItemLinkEntity createRange(Long id1, Long id2) {
        OrderItemLinkEntity ret = new OrderItemLinkEntity(id1, id2, FormatUtil.newUid());
        return ret;
    }
}
