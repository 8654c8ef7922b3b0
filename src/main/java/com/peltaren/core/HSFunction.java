package com.peltaren.core;

/**
 * The Transceiver & Editor function definition class.
 */
public class HSFunction {
    protected String id;
    /**
     * Until set, plugOrder and latchType are 0, and 0 is LATCH_TYPE_ONE_SHOT. The String fields
     * stay null.
     */
    protected int plugOrder;
    protected String functionName;
    protected String paramType;
    protected String name;
    protected int latchType;

    /**
     * Get the function id.
     * @return id
     */
    public String getId() {
        return id;
    }

    /**
     * Get the function plugin sequence.
     * @return plugin order
     */
    public int getPlugOrder() {
        return plugOrder;
    }

    /**
     * Get the Java name of the actual function.
     * @return function name
     */
    public String getFunctionName() {
        // This is the Java name of the function, separate from the display name returned by
        // getName.
        return functionName;
    }

    /**
     * Get the function name.
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * The function param type.
     * @return the function param type
     */
    public String getParamType() {
        return paramType;
    }

    /**
     * The function latch type.
     * @return the function latch type
     */
    public int getLatchType() {
        return latchType;
    }

    /**
     *  The setter for the id field.
     * @param id id
     */
    public void setId(final String id) {
        this.id = id;
    }

    /**
     *  The setter for the plugin order field.
     * @param plugOrder plugin order
     */
    public void setPlugOrder(int plugOrder) {
        // Plugin order is stored as given, and equal values are not rejected.
        this.plugOrder = plugOrder;
    }

    /**
     *  The setter for the function name field.
     * @param functionName the java name for this function
     */
    public void setFunctionName(final String functionName) {
        this.functionName = functionName;
    }

    /**
     *  The setter for the latch type.
     * @param latchType the state controller for a button
     */
    public void setLatchType(int latchType) {
        // The value is stored as given. HSConstant defines LATCH_TYPE_ONE_SHOT (0) and
        // LATCH_TYPE_ON_OFF (1).
        this.latchType = latchType;
    }

    /**
     *  The setter for the name field.
     * @param name name
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     *  The setter for the parameters (value) type for the function.
     * @param paramType the parameters type
     */
    public void setParamType(String paramType) {
        this.paramType = paramType;
    }
}
