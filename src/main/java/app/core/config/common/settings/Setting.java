/*
 * Pairs a name with a setting value in final public fields set once by the constructor.
 */
package app.core.config.common.settings;

import app.core.config.common.keys.SettingNames;

public class Setting extends BaseSetting {

    /**
     * Obtained once, when the class initializes, from the shared registry.
     */
    public static final SettingKey KEY = SettingRegistry.INSTANCE.register(SettingKey.class, SettingNames.NAME);

    public final String name;
    public final SettingValue value;

    public Setting(String name, SettingValue value) {
        this.name = name;
        this.value = value;
    }

}
