/*
 * Bean naming the class and method that carry out a service, plus an availability flag kept as a
 * string. No field is checked or given a default, so callers decide what each flag value means.
 */
package com.solvovex.lesb.serviceengine;

/**
 * 服务的执行类：类名、方法名和可用标志（"1"为可用）。
 */
public class ServiceClass {
    private String className;
    private String methodName;
    private String availableflag;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getAvailableflag() {
        return availableflag;
    }

    public void setAvailableflag(String availableflag) {
        this.availableflag = availableflag;
    }
}
