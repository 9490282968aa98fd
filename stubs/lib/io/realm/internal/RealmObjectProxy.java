// Stand-in for io.realm.internal.RealmObjectProxy (Realm Java): the type of the generated managed
// subclasses. This store keeps the model objects themselves, so it creates no proxies.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
