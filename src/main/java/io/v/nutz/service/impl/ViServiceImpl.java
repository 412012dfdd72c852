package io.v.nutz.service.impl;

import io.v.nutz.service.ViService;

import org.nutz.service.Service;
import org.nutz.trans.Atom;
import org.nutz.trans.Trans;

/**
 * Saves each record in the table of its own class.
 */
public class ViServiceImpl<T> extends Service implements ViService<T> {

    public T insert(T obj) {
        return dao().insert(obj);
    }

    public int update(T obj) {
        return dao().update(obj);
    }

    public void transactional(Atom atom) {
        Trans.exec(atom);
    }
}
