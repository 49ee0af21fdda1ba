/*
 * Supplies Gson with adapters for Date and for the PMTypes enumerations. create tests the
 * requested raw type against a fixed chain of classes and returns a new adapter on a match.
 * Otherwise it returns null so Gson looks elsewhere. Dates are read and written as UTC strings
 * with a fractional-second part, and short or missing fractions are padded before parsing. Each
 * enumeration adapter overrides only getType, mapping an integer id to a constant through that
 * enum's getById, and inherits the rest from PMBaseTypeAdapter.
 */
package com.selbetia.passconnect.api;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.selbetia.passconnect.api.constants.PMTypes;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PMTypeAdapterFactory implements TypeAdapterFactory {

    /**
     * Matching uses equals on the raw type, so subclasses such as java.sql.Date fall through to
     * null. Each call builds a fresh adapter, and each unchecked cast holds because the branch
     * returns an adapter for exactly the class it matched.
     */
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // The branches test distinct classes, so their order changes only how many comparisons
        // run.
        if(type.getRawType().equals(Date.class)){
            return (TypeAdapter<T>) new DateTypeAdapter();
        }
    	else if(type.getRawType().equals(PMTypes.ErrorType.class)){
    		return (TypeAdapter<T>) new ErrorTypeAdapter();
    	}
        else if(type.getRawType().equals(PMTypes.PassType.class)){
            return (TypeAdapter<T>) new PassTypeAdapter();
        }
        else if(type.getRawType().equals(PMTypes.BarcodeType.class)){
            return (TypeAdapter<T>) new BarcodeTypeAdapter();
        }
        else if(type.getRawType().equals(PMTypes.TransitType.class)){
            return (TypeAdapter<T>) new TransitTypeAdapter();
        }
        else if(type.getRawType().equals(PMTypes.FieldType.class)){
            return (TypeAdapter<T>) new FieldTypeAdapter();
        }
        else if(type.getRawType().equals(PMTypes.TextAlignment.class)){
            return (TypeAdapter<T>) new TextAlignmentAdapter();
        }
        else if(type.getRawType().equals(PMTypes.NumberStyle.class)){
            return (TypeAdapter<T>) new NumberStyleAdapter();
        }
        else if(type.getRawType().equals(PMTypes.DateStyle.class)){
            return (TypeAdapter<T>) new DateStyleAdapter();
        }
        else if(type.getRawType().equals(PMTypes.PassTemplateLoyaltyTransactionType.class)){
            return (TypeAdapter<T>) new PassTemplateLoyaltyTransactionTypeAdapter();
        }
        else if(type.getRawType().equals(PMTypes.PassLoyaltyType.class)){
            return (TypeAdapter<T>) new PassLoyaltyTypeAdapter();
        }
        else if(type.getRawType().equals(PMTypes.TemplateExternalIDType.class)){
            return (TypeAdapter<T>) new TemplateExternalIDTypeAdapter();
        }
        else if(type.getRawType().equals(PMTypes.PassStatusType.class)){
            return (TypeAdapter<T>) new PassStatusTypeAdapter();
        }
        else if(type.getRawType().equals(PMTypes.WebhookType.class)){
            return (TypeAdapter<T>) new WebhookTypeAdapter();
        }
        else if(type.getRawType().equals(PMTypes.ConsumerInfoType.class)){
            return (TypeAdapter<T>) new ConsumerInfoTypeAdapter();
        }
        else if(type.getRawType().equals(PMTypes.ProviderType.class)){
            return (TypeAdapter<T>) new ProviderTypeAdapter();
        }
        else if(type.getRawType().equals(PMTypes.PassFieldTemplateType.class)){
            return (TypeAdapter<T>) new PassFieldTemplateTypeAdapter();
        }
        else if(type.getRawType().equals(PMTypes.LineItemCategoryType.class)){
            return (TypeAdapter<T>) new LineItemCategoryTypeAdapter();
        }
        else if(type.getRawType().equals(PMTypes.PassLearnMoreType.class)){
            return (TypeAdapter<T>) new PassLearnMoreTypeAdapter();
        }

        // A null return tells Gson this factory does not handle the type, so Gson tries its other
        // factories.
        return null;
    }

    /**
     * Converts Date to and from JSON strings of the form yyyy-MM-ddTHH:mm:ss, then a fraction,
     * then a literal Z. One shared SimpleDateFormat is used under a lock, and JSON null maps to a
     * null Date in both directions.
     */
    private static class DateTypeAdapter extends TypeAdapter<Date> {
        /**
         * A single S makes SimpleDateFormat parse the fraction digits as a plain millisecond
         * count, so ".6" alone would mean 6 ms; read therefore widens each fraction to three
         * digits before parsing.
         */
        private final static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.US);
        static{
            // The pattern treats Z as a quoted literal rather than a zone, so the zone comes only
            // from this setting and every value is taken as UTC.
            DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        @Override
        public Date read(JsonReader reader) throws IOException {
            // The null token must be consumed with nextNull, or the reader would be left
            // positioned on it.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return null;
            }

            try {
                String dateString = reader.nextString();
                // 24 characters is the full form: 19 for the seconds prefix, then ".", three
                // digits and "Z". Shorter strings are rebuilt. For example, ":05.6Z" at the end
                // gives a 22-character string, and taking characters 20 to length minus 1 yields
                // "6", padded to "600" and parsed as 600 ms. Without a dot the fraction becomes
                // "000". A string shorter than 19 characters makes substring throw
                // StringIndexOutOfBoundsException, which this catch does not wrap.
                if(dateString.length() < 24){
                    String decimal = "000";
                    if(dateString.contains(".")){
                        // Start with a substring of the millis value
                        decimal = dateString.substring(20,dateString.length() - 1);
                        // Grow the string to whatever length necessary
                        for(int i = decimal.length(); i < 3; i++){
                            decimal += "0";
                        }
                    }
                	// input string has missing or short millis, pad it
                	dateString = dateString.substring(0,19) + "." + decimal + "Z";
                }
                // The one format serves every thread, and SimpleDateFormat is not thread-safe.
                synchronized (DATE_FORMAT) {
                    return DATE_FORMAT.parse(dateString);
                }
            } catch (ParseException e) {
                // ParseException is checked and is not an IOException, so it is wrapped in Gson's
                // unchecked JsonParseException to leave read.
                throw new JsonParseException(e);
            }
        }

        @Override
        public void write(JsonWriter writer, Date value) throws IOException {
            // A null Date is written as JSON null instead of reaching format.
            if (value == null) {
                writer.nullValue();
                return;
            }
            // This takes the same lock as read because format also mutates the shared formatter's
            // state.
            synchronized (DATE_FORMAT) {
                // With a single S the millisecond count is written without zero padding, so 5 ms
                // comes out as ".5Z" and 120 ms as ".120Z".
                writer.value(DATE_FORMAT.format(value));
            }
        }
    }

    /**
     * Every enumeration adapter below has this shape: getType turns the integer id handed over by
     * PMBaseTypeAdapter into a constant via the enum's getById. For this factory to serve a new
     * PMTypes enumeration, it needs both a subclass like this and a matching branch in create.
     */
    private static class ErrorTypeAdapter extends PMBaseTypeAdapter<PMTypes.ErrorType>{
        @Override
        protected PMTypes.ErrorType getType(int id){
        	return PMTypes.ErrorType.getById(id);
        }
    }

    private static class PassTypeAdapter extends PMBaseTypeAdapter<PMTypes.PassType>{
        @Override
        protected PMTypes.PassType getType(int id){
            return PMTypes.PassType.getById(id);
        }
    }
    
    private static class BarcodeTypeAdapter extends PMBaseTypeAdapter<PMTypes.BarcodeType>{
        @Override
        protected PMTypes.BarcodeType getType(int id){
            return PMTypes.BarcodeType.getById(id);
        }
    }
    
    private static class TransitTypeAdapter extends PMBaseTypeAdapter<PMTypes.TransitType>{
        @Override
        protected PMTypes.TransitType getType(int id){
            return PMTypes.TransitType.getById(id);
        }
    }
    
    private static class FieldTypeAdapter extends PMBaseTypeAdapter<PMTypes.FieldType>{
        @Override
        protected PMTypes.FieldType getType(int id){
            return PMTypes.FieldType.getById(id);
        }
    }
    
    private static class TextAlignmentAdapter extends PMBaseTypeAdapter<PMTypes.TextAlignment>{
        @Override
        protected PMTypes.TextAlignment getType(int id){
            return PMTypes.TextAlignment.getById(id);
        }
    }
    
    private static class NumberStyleAdapter extends PMBaseTypeAdapter<PMTypes.NumberStyle>{
        @Override
        protected PMTypes.NumberStyle getType(int id){
            return PMTypes.NumberStyle.getById(id);
        }
    }
    
    private static class DateStyleAdapter extends PMBaseTypeAdapter<PMTypes.DateStyle>{
        @Override
        protected PMTypes.DateStyle getType(int id){
            return PMTypes.DateStyle.getById(id);
        }
    }
    
    private static class PassTemplateLoyaltyTransactionTypeAdapter extends PMBaseTypeAdapter<PMTypes.PassTemplateLoyaltyTransactionType>{
        @Override
        protected PMTypes.PassTemplateLoyaltyTransactionType getType(int id){
            return PMTypes.PassTemplateLoyaltyTransactionType.getById(id);
        }
    }
    
    private static class PassLoyaltyTypeAdapter extends PMBaseTypeAdapter<PMTypes.PassLoyaltyType>{
        @Override
        protected PMTypes.PassLoyaltyType getType(int id){
            return PMTypes.PassLoyaltyType.getById(id);
        }
    }
    
    private static class TemplateExternalIDTypeAdapter extends PMBaseTypeAdapter<PMTypes.TemplateExternalIDType>{
        @Override
        protected PMTypes.TemplateExternalIDType getType(int id){
            return PMTypes.TemplateExternalIDType.getById(id);
        }
    }
    
    private static class PassStatusTypeAdapter extends PMBaseTypeAdapter<PMTypes.PassStatusType>{
        @Override
        protected PMTypes.PassStatusType getType(int id){
            return PMTypes.PassStatusType.getById(id);
        }
    }

    private static class WebhookTypeAdapter extends PMBaseTypeAdapter<PMTypes.WebhookType>{
        @Override
        protected PMTypes.WebhookType getType(int id){
            return PMTypes.WebhookType.getById(id);
        }
    }
    
    private static class ConsumerInfoTypeAdapter extends PMBaseTypeAdapter<PMTypes.ConsumerInfoType>{
        @Override
        protected PMTypes.ConsumerInfoType getType(int id){
            return PMTypes.ConsumerInfoType.getById(id);
        }
    }
    
    private static class ProviderTypeAdapter extends PMBaseTypeAdapter<PMTypes.ProviderType>{
        @Override
        protected PMTypes.ProviderType getType(int id){
            return PMTypes.ProviderType.getById(id);
        }
    }
    
    private static class PassFieldTemplateTypeAdapter extends PMBaseTypeAdapter<PMTypes.PassFieldTemplateType>{
        @Override
        protected PMTypes.PassFieldTemplateType getType(int id){
            return PMTypes.PassFieldTemplateType.getById(id);
        }
    }
    
    private static class LineItemCategoryTypeAdapter extends PMBaseTypeAdapter<PMTypes.LineItemCategoryType>{
        @Override
        protected PMTypes.LineItemCategoryType getType(int id){
            return PMTypes.LineItemCategoryType.getById(id);
        }
    }

    private static class PassLearnMoreTypeAdapter extends PMBaseTypeAdapter<PMTypes.PassLearnMoreType>{
        @Override
        protected PMTypes.PassLearnMoreType getType(int id){
            return PMTypes.PassLearnMoreType.getById(id);
        }
    }
}
