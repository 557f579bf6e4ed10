/*
 * Holds the fixed vocabulary for recognising what a column holds from its name. It covers weighted
 * phrases per Domain, stop phrases for look-alikes, qualifier words, table-name context words,
 * domain groups and companion-column words. The static initializer turns each phrase into a Term
 * by tokenizing it through NameTokens and storing both the token list and its separator-free join.
 * It then appends term and stop rows from the MetadataAliases configuration. Most word sets are
 * widened through the same configuration, which is loaded before any other field. All state is
 * static and is set during class initialization.
 */
package com.torneren.tdp.indexer.classifier.metadata;

import com.torneren.tdp.indexer.classifier.Domain;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static-only holder whose fields are package-visible, so other classifier code in this package
 * reads them directly.
 */
final class NameTerms {

    /**
     * STOP marks phrases that carry no domain. WORD covers both ordinary and weak phrases, which
     * differ only in weight, so there is no separate weak kind.
     */
    enum Kind { WORD, ABBREVIATION, STOP }

    /**
     * domain is null only for STOP terms. tokens comes from NameTokens.tokens(phrase), and joined
     * is those tokens concatenated with no separator, so a phrase tokenized as [e, mail] gets
     * joined "email". exactOnly is set by exact() and by alias rows that ask for it.
     */
    record Term(Domain domain, Kind kind, List<String> tokens, String joined,
                double weight, boolean exactOnly) {}

    /**
     * Base weights rank full words (0.55) above abbreviations (0.50), which rank above weak hints
     * (0.40). Stop phrases carry 0.0.
     */
    static final double WORD = 0.55;
    static final double ABBREVIATION = 0.50;
    /**
     * Used by weak() and by alias rows of kind WEAK. Those rows still become Kind.WORD, so this
     * weight is the only thing that sets them apart.
     */
    static final double WEAK = 0.40;

    /**
     * Declared first because static fields initialize in textual order. QUALIFIERS and the table
     * sets below call EXTRA.extend while initializing and would see null if this line moved after
     * them.
     */
    private static final MetadataAliases EXTRA = MetadataAliases.load();
    static final List<Term> TERMS;
    /**
     * Base qualifier words, widened by alias rows of group "qualifier". Set.of throws
     * IllegalArgumentException on a repeated element, so adding a word already in this literal
     * fails class initialization. The same holds for every Set.of and Map.of literal in this
     * class.
     */
    static final Set<String> QUALIFIERS = EXTRA.extend("qualifier", Set.of(
            "id", "key", "fk", "pk", "idx", "ref", "count", "cnt", "flag", "flg",
            "ind", "yn", "is", "has", "type", "typ", "status", "verified", "valid",
            "validated", "confirmed", "sent", "opt", "optin", "optout", "consent",
            "hash", "hashed", "md5", "sha", "sha1", "sha256", "len", "length",
            "format", "fmt", "template", "mask", "masked", "encrypted", "enc",
            "sort", "seq", "source", "domain", "provider", "prefix", "ext",
            "extension", "suffix", "date", "dt", "at", "time", "ts", "on",
            "changed", "updated", "expires", "expiry", "expiration", "reset",
            "attempts", "policy", "required", "allowed", "enabled", "visible",
            "pattern", "regex", "rule", "label", "caption", "language", "lang",
            "unit", "currency", "level", "category", "group", "class", "kind",
            "pct", "percent", "rate", "precision", "scale"));
    /**
     * Every word listed here also appears in the base QUALIFIERS set. For example, "date" is both
     * a qualifier and a DATE_VALUE term, and it is listed under DATE_VALUE, TIMESTAMP_VALUE and
     * BIRTH_DATE. Only the SECRET entry is widened by aliases. Map.of has overloads for at most
     * ten pairs, so growing past that needs Map.ofEntries.
     */
    static final Map<Domain, Set<String>> QUALIFIER_EXEMPTIONS = Map.of(
            Domain.SECRET, EXTRA.extend("secret_qualifier", Set.of(
                    "hash", "hashed", "md5", "sha", "sha1", "sha256", "enc", "encrypted")),
            Domain.BIRTH_DATE, Set.of("date", "dt", "time", "ts"),
            Domain.DATE_VALUE, Set.of("date", "dt", "at", "on", "changed", "updated", "time", "ts"),
            Domain.TIMESTAMP_VALUE, Set.of("date", "dt", "at", "on", "changed", "updated", "time", "ts"),
            Domain.UUID_VALUE, Set.of("id", "key", "ref"),
            Domain.NATIONAL_ID, Set.of("id"));
    /**
     * Seven of these ten words are also in QUALIFIERS; code, mode and role appear only here.
     * Unlike most sets in this class, this one is not widened by aliases.
     */
    static final Set<String> CODE_WORDS = Set.of("type", "typ", "kind", "status",
            "code", "category", "class", "mode", "flag", "role");

    /**
     * Singular and plural table-name words in several languages, grouped for person context and
     * widened by alias rows of group person_table. "holder" here also occurs inside full-name
     * phrases such as "holder name".
     */
    static final Set<String> PERSON_TABLES = EXTRA.extend("person_table", Set.of(
            "customer", "customers", "client", "clients", "kunde", "kunden",
            "person", "persons", "people", "personne", "personnes", "persona",
            "persone", "employee", "employees", "mitarbeiter", "staff", "user",
            "users", "benutzer", "utilisateur", "utilisateurs", "utente", "utenti",
            "patient", "patients", "member", "members", "mitglied", "mitglieder",
            "contact", "contacts", "kontakt", "kontakte", "cliente", "clienti",
            "dipendente", "dipendenti", "student", "students", "applicant",
            "applicants", "passenger", "passengers", "guest", "guests",
            "subscriber", "subscribers", "beneficiary", "employe", "employes",
            "salarie", "salaries", "versicherter", "insured", "holder", "holders"));
    /**
     * Organization table words, widened by organization_table rows. Several of them, such as
     * company, firma and unternehmen, are also ORGANIZATION_NAME terms.
     */
    static final Set<String> ORGANIZATION_TABLES = EXTRA.extend("organization_table", Set.of(
            "company", "companies", "organization", "organizations", "organisation",
            "organisations", "firm", "firms", "firma", "firmen", "unternehmen",
            "supplier", "suppliers", "vendor", "vendors", "lieferant", "lieferanten",
            "bank", "banks", "merchant", "merchants", "employer", "employers",
            "entreprise", "entreprises", "societe", "societes", "fournisseur",
            "fournisseurs", "azienda", "aziende", "fornitore", "fornitori",
            "institution", "institutions", "agency", "agencies", "insurer",
            "insurers", "manufacturer", "manufacturers", "hersteller"));
    /**
     * Address table words, widened by address_table rows. "address" and "adresse" are also
     * STREET_ADDRESS terms.
     */
    static final Set<String> ADDRESS_TABLES = EXTRA.extend("address_table", Set.of(
            "address", "addresses", "adresse", "adressen", "anschrift",
            "indirizzo", "indirizzi", "location", "locations", "domicile",
            "residence", "wohnsitz"));
    /**
     * Generic name words, widened by context_name rows. nom and nome are also exact-only terms for
     * last and first name in the static block.
     */
    static final Set<String> CONTEXT_NAMES = EXTRA.extend("context_name", Set.of("name", "nom", "nome", "nominativo"));

    /**
     * Domain groups that pair with the person, organization and address table sets. EnumSet
     * iterates in enum declaration order.
     */
    static final Set<Domain> PERSON_DOMAINS = EnumSet.of(
            Domain.PERSON_FIRST_NAME, Domain.PERSON_LAST_NAME, Domain.PERSON_FULL_NAME,
            Domain.BIRTH_DATE, Domain.GENDER, Domain.NATIONAL_ID,
            Domain.EMAIL_ADDRESS, Domain.PHONE_NUMBER, Domain.USERNAME);
    static final Set<Domain> ORGANIZATION_DOMAINS = EnumSet.of(
            Domain.ORGANIZATION_NAME, Domain.VAT_NUMBER, Domain.BUSINESS_IDENTIFIER);
    static final Set<Domain> ADDRESS_DOMAINS = EnumSet.of(
            Domain.STREET_ADDRESS, Domain.POSTAL_CODE, Domain.CITY, Domain.COUNTRY_CODE);
    /**
     * Assigned at the end of the static block, after TERMS, because EXTRA.siblings receives the
     * finished term list along with the base map.
     */
    static final Map<Domain, Set<String>> SIBLING_WORDS;
    /**
     * Words for companion columns per domain. POSTAL_CODE lists street, city and address, while
     * STREET_ADDRESS lists zip and city back. This field must stay above the static block, since
     * it initializes in textual order and the block passes it to EXTRA.siblings.
     */
    private static final Map<Domain, Set<String>> BASE_SIBLING_WORDS = Map.of(
            Domain.GEO_COORDINATE, Set.of("lat", "latitude", "lon", "lng", "longitude",
                    "breitengrad", "laengengrad", "latitudine", "longitudine"),
            Domain.MONETARY_AMOUNT, Set.of("currency", "ccy", "waehrung", "devise",
                    "valuta", "iso4217"),
            Domain.STREET_ADDRESS, Set.of("zip", "zipcode", "postcode", "plz",
                    "npa", "cap", "city", "ort", "ville", "citta", "town", "postal"),
            Domain.POSTAL_CODE, Set.of("street", "strasse", "rue", "city",
                    "ort", "ville", "citta", "town", "address"),
            Domain.CITY, Set.of("zip", "zipcode", "postcode", "plz", "npa",
                    "cap", "street", "strasse", "postal"),
            Domain.PERSON_FIRST_NAME, Set.of("lastname", "surname", "nachname",
                    "cognome", "last", "familyname"),
            Domain.PERSON_LAST_NAME, Set.of("firstname", "vorname", "prenom",
                    "first", "givenname", "forename"));

    /**
     * No instances; everything is reached through static members.
     */
    private NameTerms() {}

    static {
        // Collects terms in call order. Repeated calls for one domain and the same phrase under
        // several kinds or domains all become separate entries.
        List<Term> t = new ArrayList<>();

        // Phrases use spaces between words and are tokenized in add(), so split spellings such as
        // "e mail address" sit beside single-word ones such as "mailadresse".
        words(t, Domain.EMAIL_ADDRESS, "email", "e mail", "mail", "email address",
                "mail address", "e mail address", "e mail adresse", "email adresse",
                "mailadresse", "courriel", "adresse electronique", "adresse email",
                "adresse mail", "posta elettronica", "indirizzo email", "indirizzo mail",
                "contact email");
        // pec is flagged exactOnly, unlike the phrases above.
        exact(t, Domain.EMAIL_ADDRESS, "pec");

        words(t, Domain.PHONE_NUMBER, "phone", "telephone", "phone number",
                "mobile", "mobile phone", "mobile number", "cell", "cell phone",
                "cellphone", "fax", "fax number", "contact number", "telefon",
                "telefonnummer", "handy", "handynummer", "mobilnummer", "natel",
                "rufnummer", "festnetz", "portable", "numero de telephone",
                "telefono", "cellulare", "numero di telefono");
        // Abbreviations get Kind.ABBREVIATION and weight 0.50, a step below the 0.55 words.
        abbreviations(t, Domain.PHONE_NUMBER, "tel", "tel no", "tel nr", "telnr",
                "phone no", "phone nr", "mob", "mob no", "msisdn", "fax nr",
                "tel num", "phone num");

        words(t, Domain.PERSON_FIRST_NAME, "first name", "given name", "forename",
                "vorname", "rufname", "prenom", "nome di battesimo");
        // nome is exact-only, while longer phrases such as "nome di battesimo" are ordinary words.
        exact(t, Domain.PERSON_FIRST_NAME, "nome");
        abbreviations(t, Domain.PERSON_FIRST_NAME, "fname", "f name", "first nm", "given nm");
        words(t, Domain.PERSON_LAST_NAME, "last name", "surname", "family name",
                "nachname", "familienname", "zuname", "nom de famille", "cognome");
        // nom is exact-only for last name, while "nom prenom" and "nom complet" go to
        // PERSON_FULL_NAME below.
        exact(t, Domain.PERSON_LAST_NAME, "nom");
        abbreviations(t, Domain.PERSON_LAST_NAME, "lname", "l name", "last nm");

        // Holder phrases such as "account holder" and "card holder" count as full names here, not
        // as IBAN or card terms.
        words(t, Domain.PERSON_FULL_NAME, "full name", "person name", "customer name",
                "client name", "contact name", "display name", "account holder",
                "card holder", "cardholder", "holder name", "vollstaendiger name",
                "kundenname", "personenname", "kontoinhaber", "karteninhaber",
                "nom complet", "nom prenom", "nom et prenom", "titulaire",
                "nome completo", "nome e cognome", "nome cognome", "intestatario");

        words(t, Domain.BIRTH_DATE, "birth date", "date of birth", "birthdate",
                "birthday", "born", "geburtsdatum", "geburtstag", "geb datum", "geboren",
                "date de naissance", "naissance", "data di nascita", "data nascita", "nascita");
        // "dt naiss" and "dt nascita" pair dt with a birth word. Bare dt is a DATE_VALUE
        // abbreviation, a qualifier, and exempt for BIRTH_DATE.
        abbreviations(t, Domain.BIRTH_DATE, "dob", "bdate", "birth dt",
                "gebdat", "gebdatum", "date naiss", "dt naiss", "dt nascita");

        words(t, Domain.STREET_ADDRESS, "street", "street address", "address",
                "address line", "postal address", "home address", "billing address",
                "shipping address", "house number", "strasse", "adresse", "anschrift",
                "wohnadresse", "hausnummer", "strasse nr", "rue", "adresse postale",
                "voie", "indirizzo", "numero civico");
        // via and str are flagged exactOnly, so they stay out of non-exact matching.
        exact(t, Domain.STREET_ADDRESS, "via", "str");
        abbreviations(t, Domain.STREET_ADDRESS, "addr", "adr", "addr line",
                "street no", "street nr");

        words(t, Domain.POSTAL_CODE, "postal code", "postcode", "post code",
                "zip code", "zipcode", "postleitzahl", "code postal", "codice postale",
                "codice avviamento postale");
        abbreviations(t, Domain.POSTAL_CODE, "zip", "plz", "npa", "postal cd");
        // cap is exact-only here, yet it also appears as a sibling word for STREET_ADDRESS and
        // CITY.
        exact(t, Domain.POSTAL_CODE, "cp", "cap");

        words(t, Domain.CITY, "city", "town", "municipality", "locality",
                "place of residence", "ort", "wohnort", "geburtsort", "stadt",
                "gemeinde", "ortschaft", "ville", "localite", "commune", "citta",
                "comune", "localita", "luogo di nascita", "lieu de naissance");

        words(t, Domain.COUNTRY_CODE, "country", "country code", "country iso",
                "nationality", "citizenship", "country of residence", "land",
                "laendercode", "landcode", "laenderkennzeichen", "staat",
                "nationalitaet", "staatsangehoerigkeit", "pays", "code pays",
                "nationalite", "paese", "nazione", "codice paese", "nazionalita",
                "cittadinanza");
        abbreviations(t, Domain.COUNTRY_CODE, "ctry", "cntry", "iso2", "iso3", "country cd");

        words(t, Domain.IBAN, "iban", "iban number", "iban nr", "iban code",
                "codice iban", "numero iban");
        // Weak IBAN hints: stored as Kind.WORD at weight 0.40 rather than 0.55.
        weak(t, Domain.IBAN, "bank account", "account number", "kontonummer",
                "bankverbindung", "numero de compte", "compte bancaire",
                "conto corrente", "numero conto");
        words(t, Domain.BIC, "bic", "swift", "swift code", "bic code",
                "bic swift", "swift bic", "code bic", "codice bic", "codice swift");

        words(t, Domain.PAYMENT_CARD_NUMBER, "card number", "credit card",
                "creditcard", "credit card number", "debit card", "card no",
                "card nr", "kreditkarte", "kartennummer", "kreditkartennummer",
                "carte bancaire", "numero de carte", "carte de credit",
                "carta di credito", "numero carta");
        abbreviations(t, Domain.PAYMENT_CARD_NUMBER, "cc number", "cc no", "ccn", "cc num");
        // pan is exact-only for card numbers.
        exact(t, Domain.PAYMENT_CARD_NUMBER, "pan");

        words(t, Domain.NATIONAL_ID, "ssn", "social security number",
                "social security", "social security no", "national id",
                "national identifier", "national insurance number", "tax id",
                "taxpayer id", "passport number", "id card number", "identity number",
                "ahv", "ahv nummer", "ahv nr", "ahvn13", "sozialversicherungsnummer",
                "steuer id", "steuerid", "steueridentifikationsnummer",
                "steuer identifikationsnummer", "ausweisnummer", "avs",
                "numero avs", "nir", "numero de securite sociale", "insee",
                "numero fiscal", "codice fiscale", "cod fiscale", "codfisc", "tessera sanitaria");
        // Abbreviations sit between two words() batches for NATIONAL_ID. All three batches land in
        // TERMS in call order, and "ird" here coexists with the word "ird number" below.
        abbreviations(t, Domain.NATIONAL_ID, "nino", "tin", "svnr", "sv nr",
                "nss", "sin", "nric", "fin", "cpf", "ird");
        words(t, Domain.NATIONAL_ID, "social insurance number", "numero assurance sociale",
                "numero d assurance sociale", "permanent account number", "ird number");
        // cf is exact-only. NATIONAL_ID exempts only "id" from QUALIFIERS.
        exact(t, Domain.NATIONAL_ID, "cf");

        words(t, Domain.VAT_NUMBER, "vat", "vat number", "vat id", "vat no",
                "vat nr", "ust id", "ustid", "umsatzsteuer id", "ust idnr", "mwst",
                "mwst nummer", "mwst nr", "tva", "numero tva", "tva intracommunautaire",
                "partita iva", "p iva", "piva", "gstin", "gst number", "gst registration number");

        // Includes one non-Latin phrase; its tokens are whatever NameTokens yields for it.
        words(t, Domain.BUSINESS_IDENTIFIER, "uid nummer", "uid nr", "unternehmens id",
                "ein", "employer identification number", "business number", "abn",
                "australian business number", "uen", "unique entity number", "cnpj",
                "cipc", "corporate number", "法人番号", "tax registration number",
                "business id", "company registration number");

        words(t, Domain.IP_ADDRESS, "ip", "ip address", "ipaddress", "ip addr",
                "ipv4", "ipv6", "client ip", "remote addr", "remote address",
                "remote ip", "source ip", "ip adresse", "adresse ip", "indirizzo ip");

        words(t, Domain.URL, "url", "uri", "link", "website", "web site",
                "homepage", "home page", "web address", "webseite", "website url",
                "internetseite", "webadresse", "site web", "site internet", "lien",
                "sito web", "sito internet", "collegamento");

        // UUID_VALUE exempts id, key and ref from QUALIFIERS.
        words(t, Domain.UUID_VALUE, "uuid", "guid");

        words(t, Domain.GENDER, "gender", "sex", "geschlecht", "sexe", "genre",
                "sesso", "genere");

        words(t, Domain.USERNAME, "username", "user name", "login", "login name",
                "user login", "account name", "screen name", "nickname", "benutzername",
                "anmeldename", "nom d utilisateur", "identifiant", "pseudo", "nome utente");
        // handle, benutzer and utente are exact-only. benutzer is also a PERSON_TABLES word.
        exact(t, Domain.USERNAME, "handle", "benutzer", "utente");

        words(t, Domain.ORGANIZATION_NAME, "company", "company name", "organization",
                "organisation", "organization name", "organisation name", "employer",
                "employer name", "firm", "business name", "legal name",
                "supplier name", "vendor name", "bank name", "merchant name", "firma",
                "firmenname", "unternehmen", "unternehmensname", "arbeitgeber",
                "entreprise", "societe", "raison sociale", "employeur",
                "nom entreprise", "azienda", "ragione sociale", "ditta", "societa",
                "datore di lavoro");

        words(t, Domain.FREE_TEXT, "comment", "comments", "remark", "remarks",
                "note", "notes", "description", "text", "message", "memo", "body",
                "free text", "details", "observation", "observations",
                "bemerkung", "bemerkungen", "kommentar", "notiz", "notizen",
                "beschreibung", "nachricht", "freitext", "hinweis",
                "commentaire", "remarque", "texte", "commento", "nota",
                "descrizione", "messaggio", "osservazioni", "testo");

        // date and dt are both DATE_VALUE terms and QUALIFIERS entries. The DATE_VALUE exemption
        // lists both.
        words(t, Domain.DATE_VALUE, "date", "datum", "jour", "giorno", "day");
        abbreviations(t, Domain.DATE_VALUE, "dt");

        // "time" is a timestamp word, while "time zone" and "timezone" are stop phrases below.
        words(t, Domain.TIMESTAMP_VALUE, "timestamp", "datetime", "date time",
                "time", "created at", "updated at", "modified at", "deleted at",
                "changed at", "last login", "zeitstempel", "zeitpunkt", "erstellt am",
                "geaendert am", "horodatage", "date heure", "data ora", "orario");
        abbreviations(t, Domain.TIMESTAMP_VALUE, "ts", "tstamp");

        words(t, Domain.MONETARY_AMOUNT, "amount", "price", "cost", "costs",
                "salary", "wage", "income", "balance", "fee", "fees", "total",
                "net amount", "gross amount", "revenue", "payment amount",
                "credit limit", "betrag", "preis", "kosten", "lohn",
                "gehalt", "saldo", "gebuehr", "summe", "einkommen",
                "kontostand", "montant", "prix", "cout", "salaire",
                "solde", "frais", "revenu", "importo", "prezzo", "costo",
                "stipendio", "reddito", "commissione");
        abbreviations(t, Domain.MONETARY_AMOUNT, "amt", "amnt");

        words(t, Domain.GEO_COORDINATE, "latitude", "longitude", "geo",
                "gps", "coordinates", "coordinate", "geolocation", "geo location",
                "breitengrad", "laengengrad", "koordinaten", "geokoordinaten",
                "coordonnees", "coordonnees gps", "latitudine", "longitudine");
        abbreviations(t, Domain.GEO_COORDINATE, "lat", "lon", "lng", "geo lat", "geo lon");

        // "token" and "password" sit next to the stop phrases "token type" and "password policy",
        // which are meant to override them.
        words(t, Domain.SECRET, "password", "passwd", "password hash", "secret",
                "client secret", "api key", "apikey", "access key", "secret key",
                "private key", "token", "access token", "refresh token",
                "auth token", "passwort", "kennwort", "geheimnis",
                "mot de passe", "parola d ordine", "parola chiave", "chiave api");
        abbreviations(t, Domain.SECRET, "pwd", "pw hash", "mdp", "otp");
        // pass and pin are exact-only secret terms.
        exact(t, Domain.SECRET, "pass", "pin");

        // Phrases that resemble domain terms but do not denote the domain.
        stops(t, "mac address", "wallet address", "user agent", "file name",
                "filename", "host name", "hostname", "server name", "table name",
                "column name", "schema name", "domain name", "mail server",
                "mail host", "smtp host", "street type", "address type",
                "token type", "login count", "login attempts", "phone type",
                "card type", "credit card type", "password policy",
                "text color", "body temperature", "note type", "automobile",
                "secretary", "secretariat", "time zone", "timezone");
        // Additional terms and stop phrases from the configured aliases.
        for (MetadataAliases.Row row : EXTRA.rows()) {
            // Only groups term and stop are used; rows with any other group are ignored. An
            // unknown domain code makes orElseThrow throw and aborts class initialization.
            if (row.group().equals("term")) {
                // Kind and weight both come from row.kind(). WEAK becomes Kind.WORD at 0.40, and
                // ABBREVIATION gets 0.50. Any other value goes through Kind.valueOf at 0.55, so a
                // string naming no Kind throws IllegalArgumentException.
                add(t, Domain.byCode(row.domain()).orElseThrow(),
                        row.kind().equals("WEAK") ? Kind.WORD : Kind.valueOf(row.kind()),
                        row.kind().equals("ABBREVIATION") ? ABBREVIATION
                                : row.kind().equals("WEAK") ? WEAK : WORD,
                        row.exactOnly(), row.phrase());
            } else if (row.group().equals("stop"))
                stops(t, row.phrase());
        }
        // Unmodifiable copy of the collected list, whose order is the order of the calls above
        // followed by the alias rows.
        TERMS = List.copyOf(t);
        SIBLING_WORDS = EXTRA.siblings(BASE_SIBLING_WORDS, TERMS);
    }

    /**
     * Ordinary phrases: Kind.WORD, weight 0.55, exactOnly false.
     */
    private static void words(List<Term> t, Domain domain, String... phrases) {
        add(t, domain, Kind.WORD, WORD, false, phrases);
    }

    /**
     * Weak hints share Kind.WORD and differ from words() only by the 0.40 weight.
     */
    private static void weak(List<Term> t, Domain domain, String... phrases) {
        add(t, domain, Kind.WORD, WEAK, false, phrases);
    }

    /**
     * Full word weight but with exactOnly set, used for short spellings such as pec, nom, cap and
     * pin.
     */
    private static void exact(List<Term> t, Domain domain, String... phrases) {
        add(t, domain, Kind.WORD, WORD, true, phrases);
    }

    /**
     * Kind.ABBREVIATION at weight 0.50, never exact-only.
     */
    private static void abbreviations(List<Term> t, Domain domain, String... phrases) {
        add(t, domain, Kind.ABBREVIATION, ABBREVIATION, false, phrases);
    }

    /**
     * Stop phrases get a null domain and weight 0.0, so code reading Term.domain() must allow null
     * for them.
     */
    private static void stops(List<Term> t, String... phrases) {
        add(t, null, Kind.STOP, 0.0, false, phrases);
    }

    /**
     * Adds one Term per phrase in argument order; an empty phrases array adds nothing.
     */
    private static void add(List<Term> t, Domain domain, Kind kind, double weight,
                            boolean exactOnly, String... phrases) {
        for (String phrase : phrases) {
            List<String> tokens = NameTokens.tokens(phrase);
            // joined drops separators, so tokens [zip, code] give "zipcode", the same text as the
            // single-word term zipcode.
            t.add(new Term(domain, kind, tokens, String.join("", tokens), weight, exactOnly));
        }
    }
}
