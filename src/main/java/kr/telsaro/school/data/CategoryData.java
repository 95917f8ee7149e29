package kr.telsaro.school.data;

/**
 * Holder for the category response. category_list is the comma list the server stored.
 */
public class CategoryData {
   // {"result":"success","category_list":"sys,sch,ser"}

    private String result;

    private String category_list;

    public String getResult() {
        return result;
    }

    public String getCategory_list() {
        return category_list;
    }

    private ErrorsBean errors;


    public ErrorsBean getErrors() {
        return errors;
    }

    public void setErrors(ErrorsBean errors) {
        this.errors = errors;
    }


    public static class ErrorsBean {

        private String message;

        public String getMessage() {
            return message;
        }
    }
}
