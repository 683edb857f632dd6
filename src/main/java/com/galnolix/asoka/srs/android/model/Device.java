/*
 * Holds one device's identifiers, on/off state string and production flag, and turns them into a
 * drawable resource id for its icon. getDrawableId decides in a fixed order. A production device
 * always gets the production counter icon. A null deviceTypeId falls to getDefaultIcon, which
 * decides by type. Any other deviceTypeId goes through a switch that picks an icon family, and
 * unknown ids get the powerline icon. In every branch isOn() chooses between the "_on" variant and
 * the plain one, so setState changes the icon returned by the next call with no further
 * bookkeeping.
 */
package com.galnolix.asoka.srs.android.model;

import com.galnolix.asoka.srs.android.R;

public class Device {
    /**
     * The state values are compared case-sensitively with equals. Any other value, null included,
     * counts as neither on nor offline.
     */
    private static String OFFLINE = "offline";
    private static String ON = "on";

    /**
     * When true, this flag outranks both deviceTypeId and type in getDrawableId.
     */
    private boolean isProduction;

    /**
     * Key of the large switch in getDrawableId; null sends the lookup to getDefaultIcon instead.
     */
    private String deviceTypeId;
    private String name;
    private String state;
    private String id;
    private String type;
    private boolean blockSwitchingOff;
    /**
     * A non-empty value changes the default icon for type "wrb" from the lampbulb pair to the
     * dingz_led pair.
     */
    private String masterMac;

    public Device(final String deviceTypeId, final String id, final String name, final String state, final String masterMac, final boolean isProduction) {
        this.deviceTypeId = deviceTypeId;
        this.id = id;
        this.name = name;
        this.state = state;
        this.masterMac = masterMac;
        this.isProduction = isProduction;
    }

    public boolean isProduction() {
        return isProduction;
    }

    public String getDeviceTypeId() {
        return deviceTypeId;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    /**
     * True only when state equals exactly "on". Because the constant is the receiver of equals, a
     * null state gives false rather than an exception.
     */
    public boolean isOn() {
        return ON.equals(state);
    }

    /**
     * Same test against "offline". An offline device is also not on, so its icon is the plain
     * variant.
     */
    public boolean isOffline() {
        return OFFLINE.equals(state);
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public boolean isBlockSwitchingOff() {
        return blockSwitchingOff;
    }

    public String getMasterMac() {
        return masterMac;
    }

    /**
     * The state can be updated in place; getDrawableId reads it fresh on every call, so the
     * returned icon follows the latest state.
     */
    public void setState(String state) {
        this.state = state;
    }

    /**
     * Example: isProduction false, deviceTypeId "wrb" and state "on" reach the switch and return
     * R.drawable.lampbulb_on. With isProduction true, the same device returns
     * R.drawable.production_counter_on whatever its deviceTypeId holds, and with state "off" it
     * returns R.drawable.production_counter.
     */
    public int getDrawableId() {
        if (isProduction) {
            return isOn() ? R.drawable.production_counter_on : R.drawable.production_counter;
        } else if (deviceTypeId == null) {
            return getDefaultIcon();
        } else {
            // A String switch matches with equals, so ids must match exactly, case included.
            // Several labels share one icon family; for instance the short codes "wrs" and "wrb"
            // sit beside opaque ids that map to the same icons. Adding an icon means adding a case
            // here plus the matching "_on" and plain drawables.
            switch (deviceTypeId) {
                case "wrs":
                case "qrY4T7eQ7RLu1Rh5":
                    return isOn() ? R.drawable.led_strip_on : R.drawable.led_strip;
                case "wrb":
                case "tJF1WKsm0oPinYdj":
                case "KyXP6OZdEVkSygVq":
                    return isOn() ? R.drawable.lampbulb_on : R.drawable.lampbulb;
                case "yGpiEuGv8UqeleX0":
                    return isOn() ? R.drawable.baby_bottle_on : R.drawable.baby_bottle;
                case "emjicdebDutovAc0":
                    return isOn() ? R.drawable.generic_on : R.drawable.generic;
                case "UjHivduekDootOj9":
                    return isOn() ? R.drawable.aquarium_on : R.drawable.aquarium;
                case "Tyn8OrafitufecEt":
                    return isOn() ? R.drawable.central_power_on : R.drawable.central_power;
                case "Migfesfacovakop5":
                    return isOn() ? R.drawable.pool1_on : R.drawable.pool1;
                case "yifVobsApVopHyn8":
                    return isOn() ? R.drawable.pool2_on : R.drawable.pool2;
                case "nosatMabNodmiOc7":
                    return isOn() ? R.drawable.pool3_on : R.drawable.pool3;
                case "r3iIYZ29HpU15Hi1":
                    return isOn() ? R.drawable.car_on : R.drawable.car;
                case "SDFbs6Ab0Ryd6mtq":
                    return isOn() ? R.drawable.energybulb_on : R.drawable.energybulb;
                case "8IPiAjOJX8rtoWee":
                case "ykjY2LfG7Ks2Luxy":
                    return isOn() ? R.drawable.tv_on : R.drawable.tv;
                case "zxebK4xsI8lozKeW":
                    return isOn() ? R.drawable.stand_on : R.drawable.stand;
                case "PQWfMlYZPso9HUzV":
                    return isOn() ? R.drawable.server_0_on : R.drawable.server_0;
                case "oxtVohvvzy9MrjVU":
                    return isOn() ? R.drawable.xmastree_on : R.drawable.xmastree;
                case "YVaoqWqf1hpW26GT":
                    return isOn() ? R.drawable.garden_on : R.drawable.garden;
                case "ruewHisHothTads6":
                    return isOn() ? R.drawable.tv2_on : R.drawable.tv2;
                case "3fi6QUAaJV61r4zy":
                    return isOn() ? R.drawable.hanging_on : R.drawable.hanging;
                case "Ni9twyojirvijRya":
                    return isOn() ? R.drawable.heater_aircon2_on : R.drawable.heater_aircon2;
                case "UvetVaipsUkZief6":
                    return isOn() ? R.drawable.audio_tv_on : R.drawable.audio_tv;
                case "reQFEW0xP1tJeZuW":
                    return isOn() ? R.drawable.desk_on : R.drawable.desk;
                case "JesvivufyefWoij7":
                    return isOn() ? R.drawable.energy_strip_eu_on : R.drawable.energy_strip_eu;
                case "BildEbDamhyReur7":
                    return isOn() ? R.drawable.energy_strip_on : R.drawable.energy_strip;
                case "qCghXQ1SMW0tmVyS":
                    return isOn() ? R.drawable.phone_on : R.drawable.phone;
                case "MqFl6Dzd8CliKyjg":
                    return isOn() ? R.drawable.waterpump_on : R.drawable.waterpump;
                case "fCjSO3eK3bvViUft":
                    return isOn() ? R.drawable.coffeemachine_on : R.drawable.coffeemachine;
                case "qvjq297mYk21Mcic":
                    return isOn() ? R.drawable.stereo_on : R.drawable.stereo;
                case "aHEmY6p3paGCI96R":
                    return isOn() ? R.drawable.corridor_on : R.drawable.corridor;
                case "OSUsUqPaXO96e4uS":
                    return isOn() ? R.drawable.fridge_on : R.drawable.fridge;
                case "WjtCtxNUgVIb7UPP":
                case "mq6LmfsGtZqQlr85":
                case "Zf29nSFFXUFWlwBU":
                    return isOn() ? R.drawable.printer_on : R.drawable.printer;
                case "eEVN3OXxmYdNHtXQ":
                    return isOn() ? R.drawable.indirect_on : R.drawable.indirect;
                case "Krobr8fryctaxPeo":
                    return isOn() ? R.drawable.office_device_on : R.drawable.office_device;
                case "vocvirryocJeorc7":
                    return isOn() ? R.drawable.robot_on : R.drawable.robot;
                case "EfQuorigOdNofEg5":
                    return isOn() ? R.drawable.washing_machine2_on : R.drawable.washing_machine2;
                case "fr3cLGptEKzswkse":
                    return isOn() ? R.drawable.bar1_on : R.drawable.bar1;
                case "novjeshodAl4Gleb":
                    return isOn() ? R.drawable.e_bike_on : R.drawable.e_bike;
                case "KeCWzkm1Cmbpf7gM":
                    return isOn() ? R.drawable.settopbox_on : R.drawable.settopbox;
                case "9COiuwdkbGE6FpNy":
                    return isOn() ? R.drawable.gameconsole_on : R.drawable.gameconsole;
                case "CumFiHylmIvImam9":
                    return isOn() ? R.drawable.power_meter_on : R.drawable.power_meter;
                case "798XMHL5m8Ff7v4P":
                    return isOn() ? R.drawable.sideboard1_on : R.drawable.sideboard1;
                case "mgcSLEtmj6kDNvb2":
                case "Ah0ynY3DatO9w4US":
                    // For these two ids the icon depends further on type. "wsw" or "ws2" gives
                    // switch_device, "wse" gives switch_eu, "lcs" gives switch_lcs, "sx1" gives
                    // switch_ex, and anything else gives powerline. This mirrors how
                    // getDefaultIcon maps the same type codes.
                    if (getType().equals("wsw") || getType().equals("ws2")) {
                        return isOn() ? R.drawable.switch_device_on : R.drawable.switch_device;
                    } else if (getType().equals("wse")) {
                        return isOn() ? R.drawable.switch_eu_on : R.drawable.switch_eu;
                    } else if (getType().equals("lcs")) {
                        return isOn() ? R.drawable.switch_lcs_on : R.drawable.switch_lcs;
                    } else if (getType().equals("sx1")) {
                        return isOn() ? R.drawable.switch_ex_on : R.drawable.switch_ex;
                    } else {
                        return isOn() ? R.drawable.powerline_on : R.drawable.powerline;
                    }
                case "DOTP26oEoY0bMRkq":
                    return isOn() ? R.drawable.radio_on : R.drawable.radio;
                case "a10z8IfmnXAUzlhT":
                case "krYHFPTtNTJWcTxA":
                    return isOn() ? R.drawable.cookingdevice_on : R.drawable.cookingdevice;
                case "femGakyeanwyawd4":
                    return isOn() ? R.drawable.sonos_on : R.drawable.sonos;
                case "wElVDxalcBXzbQSZ":
                    return isOn() ? R.drawable.charging_on : R.drawable.charging;
                case "h0Mb3IgcygBl1PzN":
                    return isOn() ? R.drawable.pcmac_on : R.drawable.pcmac;
                case "JMvg1tckZGzfJDDi":
                    return isOn() ? R.drawable.gateway_on : R.drawable.gateway;
                case "QnvHdgzTLFeH405j":
                    return isOn() ? R.drawable.sideboard2_on : R.drawable.sideboard2;
                case "M7t3UEfRyH8M3PGV":
                    return isOn() ? R.drawable.camerasecurity_on : R.drawable.camerasecurity;
                case "AsVekEennidtiur6":
                    return isOn() ? R.drawable.stage_on : R.drawable.stage;
                case "9z0oX0CBwgbtRPoN":
                    return isOn() ? R.drawable.bed_on : R.drawable.bed;
                case "gejCidIlvyogyec0":
                    return isOn() ? R.drawable.computer_accessory_on : R.drawable.computer_accessory;
                case "xQappHz7SQ05Nnde":
                    return isOn() ? R.drawable.tap_on : R.drawable.tap;
                case "AtkarpIvWosVuIt7":
                    return isOn() ? R.drawable.alarm_system_on : R.drawable.alarm_system;
                case "4AqVOTSSHgHUuB5y":
                    return isOn() ? R.drawable.vase_on : R.drawable.vase;
                case "BynutgeymUnicat3":
                    return isOn() ? R.drawable.led_on : R.drawable.led;
                case "wy9YCgN8JIrpVr8y":
                    return isOn() ? R.drawable.trailer_on : R.drawable.trailer;
                case "bekfidranmoibEr1":
                    return isOn() ? R.drawable.ball_on : R.drawable.ball;
                case "JoolGhapalk8ovdi":
                    return isOn() ? R.drawable.kitchen_appliance_on : R.drawable.kitchen_appliance;
                case "uiwbQnl0rAVkB7Td":
                    return isOn() ? R.drawable.spot_down_on : R.drawable.spot_down;
                case "KhY5sLf3QIH5ngpp":
                    return isOn() ? R.drawable.moped_on : R.drawable.moped;
                case "wxpXetTEYFCcBNzR":
                    return isOn() ? R.drawable.led_strip2_on : R.drawable.led_strip2;
                case "eKJFM5yijDv9230g":
                    return isOn() ? R.drawable.server_1_on : R.drawable.server_1;
                case "lFfnH1KpjAmkUcZE":
                    return isOn() ? R.drawable.stairs_on : R.drawable.stairs;
                case "casHyphraycsulp7":
                    return isOn() ? R.drawable.saver_on : R.drawable.saver;
                case "BopGubyevRarlId4":
                    return isOn() ? R.drawable.kitchen_on : R.drawable.kitchen;
                case "fpiR01s64ca80QQq":
                    return isOn() ? R.drawable.bottom_up_on : R.drawable.bottom_up;
                case "NR57oNtKocoAlKVM":
                    return isOn() ? R.drawable.network_on : R.drawable.network;
                case "ceHecheadAchdek8":
                    return isOn() ? R.drawable.heater2_on : R.drawable.heater2;
                case "VoHatDeapDakpec3":
                    return isOn() ? R.drawable.three_d_printer_on : R.drawable.three_d_printer;
                case "RmmZhKefAHvTxcFC":
                case "almth3ppmW1DZOdV":
                case "bHx7qxyms1WAybb1":
                    return isOn() ? R.drawable.heateraircon_on : R.drawable.heateraircon;
                case "9BdpBUB7MCoGIg1S":
                    return isOn() ? R.drawable.washingmachine_on : R.drawable.washingmachine;
                case "wXx2o5V4JsgcSOb3":
                    return isOn() ? R.drawable.balcony_on : R.drawable.balcony;
                // An unrecognised id gets the generic powerline icon rather than an error, so
                // devices with new type ids still show an icon.
                default:
                    return isOn() ? R.drawable.powerline_on : R.drawable.powerline;
            }
        }
    }

    /**
     * Reached only when deviceTypeId is null. It tests type codes in turn and ends at the
     * powerline pair, the same fallback as the switch's default case.
     */
    private int getDefaultIcon() {
        if (getType().equals("wrb")) {
            // For "wrb", a non-null, non-empty masterMac selects the dingz_led pair; otherwise the
            // lampbulb pair is used. For example, masterMac "" with state "on" gives
            // R.drawable.lampbulb_on, while masterMac "abc" with state "off" gives
            // R.drawable.dingz_led.
            return (masterMac != null) && !masterMac.isEmpty() ? (isOn() ? R.drawable.dingz_led_on : R.drawable.dingz_led) : isOn() ? R.drawable.lampbulb_on : R.drawable.lampbulb;
        } else if (getType().equals("wrs")) {
            return isOn() ? R.drawable.led_strip_on : R.drawable.led_strip;
        } else if (getType().equals("wsw") || getType().equals("ws2")) {
            return isOn() ? R.drawable.switch_device_on : R.drawable.switch_device;
        } else if (getType().equals("wse")) {
            return isOn() ? R.drawable.switch_eu_on : R.drawable.switch_eu;
        } else if (getType().equals("wll")) {
            // "wll" and, further down, "dim" are recognised only on this fallback path. When
            // deviceTypeId is non-null they are never consulted.
            return isOn() ? R.drawable.cube_on : R.drawable.cube;
        } else if (getType().equals("lcs")) {
            return isOn() ? R.drawable.switch_lcs_on : R.drawable.switch_lcs;
        } else if (getType().equals("sx1")) {
            return isOn() ? R.drawable.switch_ex_on : R.drawable.switch_ex;
        } else if (getType().equals("dim")) {
            return isOn() ? R.drawable.dimmer_on : R.drawable.dimmer;
        }
        return isOn() ? R.drawable.powerline_on : R.drawable.powerline;
    }
}
