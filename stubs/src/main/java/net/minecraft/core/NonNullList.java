// Stand-in for Minecraft's NonNullList: a list that holds a default value in place of null.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NonNullList<E> extends AbstractList<E> {

    private final List<E> liste;
    private final E defaut;

    private NonNullList(List<E> liste, E defaut) {
        this.liste = liste;
        this.defaut = defaut;
    }

    public static <E> NonNullList<E> create() { return new NonNullList<>(new ArrayList<>(), null); }

    public static <E> NonNullList<E> withSize(int taille, E defaut) {
        return new NonNullList<>(new ArrayList<>(Collections.nCopies(taille, defaut)), defaut);
    }

    @Override public E get(int i) { return liste.get(i); }

    /**
     * A null is stored as the default here; Minecraft's NonNullList rejects null with an
     * exception.
     */
    @Override public E set(int i, E e) { return liste.set(i, e == null ? defaut : e); }

    @Override public void add(int i, E e) { liste.add(i, e == null ? defaut : e); }

    @Override public E remove(int i) { return liste.remove(i); }

    @Override public int size() { return liste.size(); }
}
