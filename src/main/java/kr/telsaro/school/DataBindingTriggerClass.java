package kr.telsaro.school;

/**
 * Triggers data binding annotation processing code generation for classes that aren't
 * annotated with @Bindable or included in layout XML files.
 */
public class DataBindingTriggerClass {}
