package io.v.nutz.service;

import org.nutz.trans.Atom;

public interface ViService<T> {

    T insert(T obj);

    int update(T obj);

    /**
     * Runs the block in one transaction: a failure inside rolls every write back.
     */
    void transactional(Atom atom);
}
