/*
 * Lists the build flavours. The menu factories switch on Application.BUILD_TYPE and give LiveTaxi
 * shorter menus, while every other constant takes their default branch.
 */
package sedi.android.fabrics;

public enum BuildTypes {
    SeDi,
    LiveTaxi,
    Bonus,
    Busvan,
    Snt,
    UjeEdu,
    Klass,
    ProxyCenter,
    T24,
    Zakaz,
    Evo,
    Teleport,
    TaxiOptimal,
    Taxphone,
    Faeton,
    Tabarman,
    NorthCity,
    LiveCab,
    Cheap, //Дешевое такси
    MyTaxiPro,
    DobriMir,
    ServiceDirect,
    GoodStyle,
    Freedom,
    Mubin,
    LifeTaxi,
    SKcompany,
    CargoGo
}
