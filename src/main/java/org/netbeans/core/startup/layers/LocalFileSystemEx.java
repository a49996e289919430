/*
 * Extends LocalFileSystem so that, when the constructor flag is set, the inherited attr field is
 * replaced by a decorator around the previous value. Reading the attribute removeWritables on such
 * a file system yields a Callable that deletes the named resource. Every other read, and all
 * writes, listings, renames and deletions of attributes, pass unchanged to the wrapped Attr.
 */
package org.netbeans.core.startup.layers;

import java.io.IOException;
import java.util.Enumeration;
import java.util.concurrent.Callable;

import org.openide.filesystems.LocalFileSystem;

public class LocalFileSystemEx extends LocalFileSystem {

    public LocalFileSystemEx( boolean supportRemoveWritablesAttr ) {
        // offer the attribute removeWritables only when asked to
        if ( supportRemoveWritablesAttr ) attr=new RemoveWritablesAttr(attr);
    }

    // answers removeWritables with a Callable that removes the file or folder, all else as before
    private class RemoveWritablesAttr implements Attr {

        /**
         * The attribute handler that was in place before wrapping; every call except the
         * removeWritables read is forwarded to it.
         */
        private final Attr _attr;

        RemoveWritablesAttr( Attr attr ) {
            _attr=attr;
        }

        @Override
        public Object readAttribute(String name, String attrName) {
            // The removeWritables read is never forwarded, so any value the wrapped Attr holds
            // under that name is hidden from readers.
            if ( !"removeWritables".equals(attrName) ) return _attr.readAttribute(name, attrName);
            return (Callable<Void>) () -> {
                // The resource is looked up and deleted only when call() runs, not when the
                // attribute is read.
                findResource(name).delete();
                return null;
            };
        }

        @Override
        public void writeAttribute(String name, String attrName, Object value) throws IOException {
            // A write to removeWritables is still stored by the wrapped Attr, but later reads of
            // it keep returning the Callable.
            _attr.writeAttribute(name, attrName, value);
        }

        @Override
        public Enumeration<String> attributes(String name) {
            // The listing comes only from the wrapped Attr, so removeWritables appears here only
            // if that Attr reports it.
            return _attr.attributes(name);
        }

        @Override
        public void renameAttributes(String oldName, String newName) {
            _attr.renameAttributes(oldName, newName);
        }

        @Override
        public void deleteAttributes(String name) {
            _attr.deleteAttributes(name);
        }
    }
}
