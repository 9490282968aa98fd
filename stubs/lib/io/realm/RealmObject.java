// Stand-in for io.realm.RealmObject (Realm Java, whose native library can't load here): the base
// class of the app's stored models. It carries no state: the store keeps the objects themselves.
package io.realm;

public abstract class RealmObject {
}
