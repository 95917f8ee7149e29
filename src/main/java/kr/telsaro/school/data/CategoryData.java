/*
 * Mirrors the category response as a read-only holder; of the sample's keys, only the errors
 * object with its message is kept as a field.
 */
package kr.telsaro.school.data;

/**
 * Holder for the category response.
 */
public class CategoryData {
   // {"result":"success","category_list":"sys,sch,ser"}

    private ErrorsBean errors;


    public ErrorsBean getErrors() {
        return errors;
    }


    public static class ErrorsBean {

        private String message;

        public String getMessage() {
            return message;
        }
    }
}
