/*
 * Holds one banner's display and action settings. These are a description, an image id, a
 * position, render and animation types, colours for the description, action and cancel parts, and
 * an action given as a type and value pair. Only the id and description are fixed at construction.
 * Every other value is set afterwards through a setter and read back through the matching getter,
 * with no checks or parsing. Colours are kept as the strings the caller supplies.
 */
package ro.daldalio.virtualcard.data;

public class Banner
{
    private int id;
    private String description;
    private int position;
    private boolean fullSpan;
    private String renderType;
    private String animationType;
    /**
     * Boxed, but the constructor sets it and setViewed takes a primitive, so the unboxing in
     * getViewed never meets null.
     */
    private Boolean viewed;
    /**
     * The constructor sets this to 0; it changes only through setMinNumberItems.
     */
    private int minNumberItems;
    
    private String descriptionTextColor;
    
    
    private String actionText;
    private String actionTextColor;
    /**
     * actionDataType and actionDataTypeValue are set only together, through setActionData.
     */
    private String actionDataType;
    private String actionDataTypeValue;
    
    private String imageId;
    
    private String backgroundColor;
    
    private String actionBackgroundColor;
    
    private String cancelTextColor;
    
    private String cancelBackgroundColor;
    
    /**
     * Defaults are not viewed, minNumberItems 0, fullSpan true and position 0; every string field
     * except description starts null.
     */
    public Banner(int bannerId, String description)
    {
    	viewed = false;
    	minNumberItems = 0;
        this.id = bannerId;
        this.description = description;
        this.fullSpan = true;
    }

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }
    public String getActionText() {
        return actionText;
    }
    
    /**
     * Both halves of the action are set in one call, so the type and its value stay paired.
     */
    public void setActionData(String actionDataType, String actionDataTypeValue) {
        this.actionDataType = actionDataType;
        this.actionDataTypeValue = actionDataTypeValue;
    }
    public String getActionDataType() {
        return actionDataType;
    }
    public String getActionDataTypeValue() {
        return actionDataTypeValue;
    }
    
    public void setImageId(String imageId) {
        this.imageId = imageId;
    }
    public String getImageId() {
        return imageId;
    }
    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
    public String getBackgroundColor() {
        return backgroundColor;
    }
    public void setDescriptionTextColor(String description_text_color) {
        this.descriptionTextColor = description_text_color;
    }
    public String getDescriptionTextColor() {
        return descriptionTextColor;
    }

    public void setActionTextColor(String action_button_text_color) {
        this.actionTextColor = action_button_text_color;
    }
    public String getActionTextColor() {
        return actionTextColor;
    }
    
    public void setActionBackgroundColor(String action_background_color) {
        this.actionBackgroundColor = action_background_color;
    }
    public String getActionBackgroundColor() {
        return actionBackgroundColor;
    }
    
    public void setCancelTextColor(String cancel_text_color) {
        this.cancelTextColor = cancel_text_color;
    }
    public String getCancelTextColor() {
        return cancelTextColor;
    }
    
    public void setCancelBackgroundColor(String cancel_background_color) {
        this.cancelBackgroundColor = cancel_background_color;
    }
    public String getCancelBackgroundColor() {
        return cancelBackgroundColor;
    }

    public void setPosition(int position) {
        this.position = position;
    }
    public int getPosition() {
        return position;
    }
    
    /**
     * fullSpan starts true, so this setter is the only way to turn it off.
     */
    public void setFullSpan(boolean full_span) {
        this.fullSpan = full_span;
    }
    public boolean getFullSpan() {
        return fullSpan;
    }
    
    public void setRenderType(String renderType) {
        this.renderType = renderType;
    }
    public String getRenderType() {
        return renderType;
    }
    
    public void setAnimationType(String animationType) {
        this.animationType = animationType;
    }
    public String getAnimationType() {
        return animationType;
    }
    
    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }
    public boolean getViewed() {
        return viewed;
    }
    
    public void setMinNumberItems(int minNumberItems) {
        this.minNumberItems = minNumberItems;
    }
    public int getMinNumberItems() {
        return minNumberItems;
    }
}
