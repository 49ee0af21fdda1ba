/*
 * Groups the library's enumerated codes, each enum pairing its constants with integer ids and
 * converting ids back into constants. Every enum implements BaseType, so any constant's id can be
 * read through getId. Each enum also fills a private SparseArray from values() in a static block,
 * which getById uses to turn an id back into a constant, and an id with no constant gives null.
 * Ids start at 100000 in every enum and rise by one in declaration order, so the same number means
 * different things in different enums. An id must therefore be decoded with the enum it came from.
 */
package com.selbetia.passconnect.api.constants;

import android.annotation.SuppressLint;
import android.util.SparseArray;

/**
 * Turns off Android lint's RtlHardcoded check for the whole class, including the LEFT and RIGHT
 * constants of TextAlignment; it has no effect at runtime.
 */
@SuppressLint("RtlHardcoded")
public final class PMTypes {
  /**
   * The private constructor means PMTypes is never instantiated; it only holds the nested types.
   */
  private PMTypes() { }

  /**
   * Shared by every enum here, so code can read the numeric id of any constant without knowing
   * which enum it belongs to.
   */
  public interface BaseType {
    /**
     * Returns the fixed integer the constant was declared with, not its ordinal; for example CITY
     * gives 100007 although its ordinal is 7.
     */
    int getId();
  }

  /**
   * Consumer profile fields, with ids from 100000 for FIRST_NAME to 100011 for COUNTRY.
   */
  public enum ConsumerInfoType implements BaseType {
    FIRST_NAME(100000),
    LAST_NAME(100001),
    HOME_PHONE(100002),
    CELL_PHONE(100003),
    WORK_PHONE(100004),
    ADDRESS_LINE_1(100005),
    ADDRESS_LINE_2(100006),
    CITY(100007),
    STATE(100008),
    POSTAL_CODE(100009),
    BIRTHDAY(100010),
    COUNTRY(100011);

    /**
     * Reverse lookup from id to constant. It is declared above the static block because the block
     * reads it, and enum statics run only after every constant is constructed, so values() is
     * complete at that point.
     */
    private static final SparseArray<ConsumerInfoType> MAP = new SparseArray<>();
    static {
      ConsumerInfoType[] valueList = ConsumerInfoType.values();
      // SparseArray.put replaces any earlier entry with the same key. If two constants ever shared
      // an id, the one declared later would win, and getById could never return the earlier one.
      for (ConsumerInfoType item : valueList) { MAP.put(item.mId, item); }
    }

    /**
     * Lookup in the map built above. getById(100003) gives CELL_PHONE, while getById(100012) or
     * any id outside 100000 to 100011 gives null, so callers must check for null.
     */
    public static ConsumerInfoType getById(int id) { return MAP.get(id); }

    /**
     * Fixed at construction and never changed; it is the value used both for the map key and for
     * getId.
     */
    private final int mId;

    ConsumerInfoType(int id) { mId = id; }

    public int getId() { return mId; }
  }

  /**
   * getById(100002) gives MEDIUM; any id outside 100000 to 100004 gives null.
   */
  public enum DateStyle implements BaseType {
    NONE(100000),
    SHORT(100001),
    MEDIUM(100002),
    LONG(100003),
    FULL(100004);

    private static final SparseArray<DateStyle> MAP = new SparseArray<>();
    static {
      DateStyle[] valueList = DateStyle.values();
      for (DateStyle item : valueList) { MAP.put(item.mId, item); }
    }

    public static DateStyle getById(int id) { return MAP.get(id); }

    private final int mId;

    DateStyle(int id) { mId = id; }

    public int getId() { return mId; }
  }

  /**
   * Error categories with ids 100000 to 100011. The id space overlaps the other enums, so a stray
   * 100005 read here becomes CONSUMER_NOT_FOUND, whereas read in FieldType it becomes BALANCE.
   */
  public enum ErrorType implements BaseType {
    UNSPECIFIED(100000),
    INVALID_REQUEST_HEADERS(100001),
    INVALID_REQUEST_SECURITY(100002),
    INVALID_REQUEST_PARAMETERS(100003),
    INVALID_REQUEST_BODY(100004),
    CONSUMER_NOT_FOUND(100005),
    CONSUMER_NOT_VERIFIED(100006),
    CONSUMER_NOT_AUTHORIZED(100007),
    USER_NOT_AUTHORIZED(100008),
    USER_ALREADY_EXISTS(100009),
    PASS_REQUIRES_CONSUMER_INFO(100010),
    RATE_LIMIT_EXCEEDED(100011);

    private static final SparseArray<ErrorType> MAP = new SparseArray<>();
    static {
      ErrorType[] valueList = ErrorType.values();
      for (ErrorType item : valueList) { MAP.put(item.mId, item); }
    }

    /**
     * Returns null for an id this enum does not define, so an unrecognised error id does not come
     * back as UNSPECIFIED.
     */
    public static ErrorType getById(int id) { return MAP.get(id); }

    private final int mId;

    ErrorType(int id) { mId = id; }

    public int getId() { return mId; }
  }

  /**
   * Uses the same names and ids as PassFieldTemplateType. An id read from one can be decoded by
   * the other and gives the constant with the same name, for example 100004 gives BACK in both.
   */
  public enum FieldType implements BaseType {
    HEADER(100000),
    PRIMARY(100001),
    SECONDARY(100002),
    AUXILIARY(100003),
    BACK(100004),
    BALANCE(100005);

    private static final SparseArray<FieldType> MAP = new SparseArray<>();
    static {
      FieldType[] valueList = FieldType.values();
      for (FieldType item : valueList) { MAP.put(item.mId, item); }
    }

    public static FieldType getById(int id) { return MAP.get(id); }

    private final int mId;

    FieldType(int id) { mId = id; }

    public int getId() { return mId; }
  }

  /**
   * Twenty-five categories with consecutive ids, from FOOD at 100000 to SHOT at 100024.
   */
  public enum LineItemCategoryType implements BaseType {
    FOOD(100000),
    BEVERAGE(100001),
    BREAKFAST(100002),
    LUNCH(100003),
    DINNER(100004),
    BRUNCH(100005),
    ENTREE(100006),
    APPETIZER(100007),
    DESSERT(100008),
    WATER(100009),
    SODA(100010),
    JUICE(100011),
    COFFEE(100012),
    TEA(100013),
    GENERIC_NONALCOHOLIC(100014),
    BEER_BOTTLED_DOMESTIC(100015),
    BEER_BOTTLED_IMPORT(100016),
    BEER_DRAUGHT_DOMESTIC(100017),
    BEER_DRAUGHT_IMPORT(100018),
    LIQUOR_RAIL(100019),
    LIQUOR_CALL(100020),
    LIQUOR_TOP_SHELF(100021),
    WINE_BOTTLE(100022),
    WINE_GLASS(100023),
    SHOT(100024);

    private static final SparseArray<LineItemCategoryType> MAP = new SparseArray<>();
    static {
      LineItemCategoryType[] valueList = LineItemCategoryType.values();
      for (LineItemCategoryType item : valueList) { MAP.put(item.mId, item); }
    }

    /**
     * getById(100012) gives COFFEE; getById(100025) gives null, because the last id is 100024.
     */
    public static LineItemCategoryType getById(int id) { return MAP.get(id); }

    private final int mId;

    LineItemCategoryType(int id) { mId = id; }

    public int getId() { return mId; }
  }

  /**
   * Four styles with ids 100000 to 100003.
   */
  public enum NumberStyle implements BaseType {
    DECIMAL(100000),
    PERCENT(100001),
    SCIENTIFIC(100002),
    SPELL_OUT(100003);

    private static final SparseArray<NumberStyle> MAP = new SparseArray<>();
    static {
      NumberStyle[] valueList = NumberStyle.values();
      for (NumberStyle item : valueList) { MAP.put(item.mId, item); }
    }

    public static NumberStyle getById(int id) { return MAP.get(id); }

    private final int mId;

    NumberStyle(int id) { mId = id; }

    public int getId() { return mId; }
  }

  /**
   * Mirrors FieldType constant for constant, so changing an id in one enum without the other
   * breaks that one-to-one match.
   */
  public enum PassFieldTemplateType implements BaseType {
    HEADER(100000),
    PRIMARY(100001),
    SECONDARY(100002),
    AUXILIARY(100003),
    BACK(100004),
    BALANCE(100005);

    private static final SparseArray<PassFieldTemplateType> MAP = new SparseArray<>();
    static {
      PassFieldTemplateType[] valueList = PassFieldTemplateType.values();
      for (PassFieldTemplateType item : valueList) { MAP.put(item.mId, item); }
    }

    public static PassFieldTemplateType getById(int id) { return MAP.get(id); }

    private final int mId;

    PassFieldTemplateType(int id) { mId = id; }

    public int getId() { return mId; }
  }

  /**
   * How a pass's "learn more" opens: ADVANCED in the app, a null type at the pass's URL.
   */
  public enum PassLearnMoreType implements BaseType {
    ADVANCED(100000);

    private static final SparseArray<PassLearnMoreType> MAP = new SparseArray<>();
    static {
      PassLearnMoreType[] valueList = PassLearnMoreType.values();
      for (PassLearnMoreType item : valueList) { MAP.put(item.mId, item); }
    }

    /**
     * Only 100000 maps to a constant (ADVANCED). Every other id, including ones from other enums,
     * gives null.
     */
    public static PassLearnMoreType getById(int id) { return MAP.get(id); }

    private final int mId;

    PassLearnMoreType(int id) { mId = id; }

    public int getId() { return mId; }
  }

  /**
   * NORMAL is 100000 and REWARD is 100001. PassType also has a REWARD constant, but there its id
   * is 100007.
   */
  public enum PassLoyaltyType implements BaseType {
    NORMAL(100000),
    REWARD(100001);

    private static final SparseArray<PassLoyaltyType> MAP = new SparseArray<>();
    static {
      PassLoyaltyType[] valueList = PassLoyaltyType.values();
      for (PassLoyaltyType item : valueList) { MAP.put(item.mId, item); }
    }

    public static PassLoyaltyType getById(int id) { return MAP.get(id); }

    private final int mId;

    PassLoyaltyType(int id) { mId = id; }

    public int getId() { return mId; }
  }

  /**
   * NONE at 100000 is a real constant, separate from the null that getById returns for an unknown
   * id.
   */
  public enum PassStatusType implements BaseType {
    NONE(100000),
    REDEEMED(100001),
    EXPIRED(100002);

    private static final SparseArray<PassStatusType> MAP = new SparseArray<>();
    static {
      PassStatusType[] valueList = PassStatusType.values();
      for (PassStatusType item : valueList) { MAP.put(item.mId, item); }
    }

    /**
     * getById(100002) gives EXPIRED; getById(100003) gives null.
     */
    public static PassStatusType getById(int id) { return MAP.get(id); }

    private final int mId;

    PassStatusType(int id) { mId = id; }

    public int getId() { return mId; }
  }

  /**
   * Three transaction kinds with ids 100000 to 100002.
   */
  public enum PassTemplateLoyaltyTransactionType implements BaseType {
    PUNCHES(100000),
    POINTS(100001),
    AMOUNT(100002);

    private static final SparseArray<PassTemplateLoyaltyTransactionType> MAP = new SparseArray<>();
    static {
      PassTemplateLoyaltyTransactionType[] valueList = PassTemplateLoyaltyTransactionType.values();
      for (PassTemplateLoyaltyTransactionType item : valueList) { MAP.put(item.mId, item); }
    }

    public static PassTemplateLoyaltyTransactionType getById(int id) { return MAP.get(id); }

    private final int mId;

    PassTemplateLoyaltyTransactionType(int id) { mId = id; }

    public int getId() { return mId; }
  }

  /**
   * Nine pass kinds with ids 100000 to 100008. Its GENERIC is 100000, while TransitType's GENERIC
   * is 100004.
   */
  public enum PassType implements BaseType {
    GENERIC(100000),
    STORE(100001),
    EVENT(100002),
    COUPON(100003),
    BOARDING(100004),
    LOYALTY(100005),
    BRAND(100006),
    REWARD(100007),
    GIFT(100008);

    private static final SparseArray<PassType> MAP = new SparseArray<>();
    static {
      PassType[] valueList = PassType.values();
      for (PassType item : valueList) { MAP.put(item.mId, item); }
    }

    /**
     * getById(100008) gives GIFT; any id above 100008 or below 100000 gives null.
     */
    public static PassType getById(int id) { return MAP.get(id); }

    private final int mId;

    PassType(int id) { mId = id; }

    public int getId() { return mId; }
  }

  /**
   * A single constant, so getById accepts only 100000.
   */
  public enum ProviderType implements BaseType {
    FACEBOOK(100000);

    private static final SparseArray<ProviderType> MAP = new SparseArray<>();
    static {
      ProviderType[] valueList = ProviderType.values();
      for (ProviderType item : valueList) { MAP.put(item.mId, item); }
    }

    public static ProviderType getById(int id) { return MAP.get(id); }

    private final int mId;

    ProviderType(int id) { mId = id; }

    public int getId() { return mId; }
  }

  /**
   * Four formats with ids 100000 to 100003.
   */
  public enum TemplateExternalIDType implements BaseType {
    ALPHANUMERIC(100000),
    ALPHABETICAL(100001),
    NUMERIC(100002),
    PHONE_NUMBER(100003);
    
    private static final SparseArray<TemplateExternalIDType> MAP = new SparseArray<>();
    static {
      TemplateExternalIDType[] valueList = TemplateExternalIDType.values();
      for (TemplateExternalIDType item : valueList) { MAP.put(item.mId, item); }
    }

    public static TemplateExternalIDType getById(int id) { return MAP.get(id); }

    private final int mId;

    TemplateExternalIDType(int id) { mId = id; }

    public int getId() { return mId; }
  }

  /**
   * Five alignments with ids 100000 to 100004.
   */
  public enum TextAlignment implements BaseType {
    LEFT(100000),
    CENTER(100001),
    RIGHT(100002),
    JUSTIFIED(100003),
    NATURAL(100004);
    
    private static final SparseArray<TextAlignment> MAP = new SparseArray<>();
    static {
      TextAlignment[] valueList = TextAlignment.values();
      for (TextAlignment item : valueList) { MAP.put(item.mId, item); }
    }

    /**
     * getById(100002) gives RIGHT; an unknown id gives null rather than a default alignment.
     */
    public static TextAlignment getById(int id) { return MAP.get(id); }

    private final int mId;

    TextAlignment(int id) { mId = id; }

    public int getId() { return mId; }
  }

  /**
   * Five modes with ids 100000 to 100004.
   */
  public enum TransitType implements BaseType {
    AIR(100000),
    TRAIN(100001),
    BUS(100002),
    BOAT(100003),
    GENERIC(100004);

    private static final SparseArray<TransitType> MAP = new SparseArray<>();
    static {
      TransitType[] valueList = TransitType.values();
      for (TransitType item : valueList) { MAP.put(item.mId, item); }
    }

    public static TransitType getById(int id) { return MAP.get(id); }

    private final int mId;

    TransitType(int id) { mId = id; }

    public int getId() { return mId; }
  }

  /**
   * Four event kinds with ids 100000 to 100003.
   */
  public enum WebhookType implements BaseType {
    PASS_GENERATION(100000),
    PASS_DOWNLOAD(100001),
    PASS_DEVICE_REGISTRATION(100002),
    PASS_DEVICE_UNREGISTRATION(100003);

    private static final SparseArray<WebhookType> MAP = new SparseArray<>();
    static {
      WebhookType[] valueList = WebhookType.values();
      for (WebhookType item : valueList) { MAP.put(item.mId, item); }
    }

    public static WebhookType getById(int id) { return MAP.get(id); }

    private final int mId;

    WebhookType(int id) { mId = id; }

    public int getId() { return mId; }
  }

  /**
   * Three symbologies with ids 100000 to 100002. As in every enum here, the ids restart at 100000
   * rather than continuing from the previous enum.
   */
  public enum BarcodeType implements BaseType {
    QR(100000),
    PDF417(100001),
    AZTEC(100002);

    private static final SparseArray<BarcodeType> MAP = new SparseArray<>();
    static {
      BarcodeType[] valueList = BarcodeType.values();
      for (BarcodeType item : valueList) { MAP.put(item.mId, item); }
    }

    /**
     * getById(100001) gives PDF417; getById(100003) gives null.
     */
    public static BarcodeType getById(int id) { return MAP.get(id); }

    private final int mId;

    BarcodeType(int id) { mId = id; }

    public int getId() { return mId; }
  }
}
