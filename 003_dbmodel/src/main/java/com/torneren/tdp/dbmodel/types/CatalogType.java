/*
 * Defines the kinds of catalog value and the integer tag written for each in CatalogValue's binary
 * header, which fromTag maps back to a kind. The predicates sort the Oracle kinds into nested
 * families: locator contains every URI kind, URI contains each URI subtype, and subtypes include
 * the two "spare" kinds.
 */
package com.torneren.tdp.dbmodel.types;

public enum CatalogType {
    OID(1),
    XID(2),
    XID8(3),
    CID(4),
    TID(5),
    PG_LSN(6),
    PG_SNAPSHOT(7),
    TXID_SNAPSHOT(8),
    REGCLASS(9),
    REGCOLLATION(10),
    REGCONFIG(11),
    REGDICTIONARY(12),
    REGNAMESPACE(13),
    REGOPER(14),
    REGOPERATOR(15),
    REGPROC(16),
    REGPROCEDURE(17),
    REGROLE(18),
    REGTYPE(19),
    ORACLE_ROWID(20),
    ORACLE_UROWID(21),
    ORACLE_BFILE(22),
    ORACLE_URITYPE(23),
    ORACLE_HTTPURITYPE(24),
    ORACLE_DBURITYPE(25),
    ORACLE_XDBURITYPE(26),
    ORACLE_FTPURITYPE(27),
    ORACLE_REF(28);

    /**
     * values() returns a new array on each call, so it is cached once here for fromTag's linear
     * scan.
     */
    private static final CatalogType[] TYPES = values();
    private final int tag;

    CatalogType(int tag) {
        this.tag = tag;
    }

    int tag() {
        return tag;
    }

    /**
     * True for the eleven REG* kinds, the same group that CatalogValue encodes through
     * CatalogReference.
     */
    public boolean reference() {
        return switch (this) {
            case REGCLASS, REGCOLLATION, REGCONFIG, REGDICTIONARY, REGNAMESPACE, REGOPER, REGOPERATOR,
                 REGPROC, REGPROCEDURE, REGROLE, REGTYPE -> true;
            default -> false;
        };
    }

    public boolean oracleLocator() {
        return this == ORACLE_ROWID || this == ORACLE_UROWID || this == ORACLE_BFILE || oracleUri();
    }

    public boolean oracleUri() {
        return this == ORACLE_URITYPE || oracleUriSubtype();
    }

    public boolean oracleUriSubtype() {
        return this == ORACLE_HTTPURITYPE || this == ORACLE_FTPURITYPE || oracleUriHasSpare();
    }

    public boolean oracleUriHasSpare() {
        return this == ORACLE_DBURITYPE || this == ORACLE_XDBURITYPE;
    }

    public boolean accepts(CatalogType actual) {
        // An exact match, or a URITYPE slot taking any HTTP, FTP, DB or XDB subtype:
        // URITYPE.accepts(FTPURITYPE) is true, the reverse is false.
        return this == actual || this == ORACLE_URITYPE && actual != null && actual.oracleUriSubtype();
    }

    /**
     * decode passes the header byte as 0 to 255, and any value with no matching tag throws.
     */
    static CatalogType fromTag(int tag) {
        for (var type : TYPES) {
            if (type.tag == tag) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown catalog value tag");
    }
}
