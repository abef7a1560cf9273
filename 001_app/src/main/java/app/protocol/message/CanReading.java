/*
 * Decodes one tagged vehicle data reading, given as a tag, an index and a raw byte payload, into
 * text. The constructor maps the tag to a CanVar constant and keeps the payload only when the
 * index is valid. formatValue then picks a decoding path from that constant's scale: arithmetic on
 * the raw number for numeric variables, or per-tag byte parsing for the rest, with
 * describeDriverState handling the driver-status tag. toString instead prints the tag and the
 * payload read as one signed big-endian integer. The tag, index and value fields and getLongValue
 * are inherited from DataItem.
 */
package app.protocol.message;

import static app.protocol.message.CanReading.CanVar.*;

import app.gps.model.GpsDateTime;
import app.gps.model.GpsFix;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A single reading whose payload is kept only when its index marks it valid, and which is rendered
 * either as decoded text (formatValue) or as a raw integer (toString).
 */
public class CanReading extends DataItem {

  /**
   * Can Variable types
   */
  public enum CanVar {
    /**
     * Each constant gives the tag code, the payload length in bytes, a description and a scale.
     * The scale's value selects the branch in formatValue: a positive scale multiplies the raw
     * value, -125 and -40 are subtracted as offsets, -1 sends the tag to per-tag decoding, and 0
     * produces an empty string.
     */
    CAN_VAR_BATTERY_VOLTAGE((short) 0x0004, 2,  "battery voltage",1.0f),
    CAN_VAR_PROTOCOL((short) 0x1000, 1,  "can protocol version", -1),
    /**
     * A speed scale of 1/256 turns raw 25600 into "100.00 Km/h".
     */
    CAN_VAR_TACSPEED((short) 0x1001, 2,  "Tachograph vehicle speed",0.00390625f),
    CAN_VAR_SPEED((short) 0x1002, 2,  "Wheel based speed Vehicle speed sensor",0.00390625f),
    /**
     * RPM is counted in quarter steps: raw 4000 times 0.25 gives "1000.00 RPM".
     */
    CAN_VAR_RPM((short) 0x1003, 2,  "Engine speed, Engine RPM",0.25f),
    CAN_VAR_DISTANCE((short) 0x1004, 4,  "High resolution total vehicle distance",1.0f),
    CAN_VAR_ENGINE_TOTAL_HOURS((short) 0x1005, 4,  "Engine total hours of operation",0.05f),
    CAN_VAR_FUEL_LEVEL((short) 0x1006, 3,  "Fuel level",-1),
    CAN_VAR_INSTANT_FUEL_ECO((short) 0x1007, 2,  "Instantaneous fuel economy",0.001953125f),
    CAN_VAR_TOTAL_FUEL_USED((short) 0x1008, 4,  "Engine total fuel used",0.5f),
    CAN_VAR_FUEL_RATE((short) 0x1009, 2,  "Fuel rate",0.05f),
    /**
     * For the four temperature tags, -40 acts as an offset, not a multiplier: raw 130 prints
     * "90.00°C".
     */
    CAN_VAR_ENGINE_COOLANT_TEMP((short) 0x100A, 1,  "Engine coolant temperature",-40.0f),
    CAN_VAR_ENGINE_OIL_TEMP((short) 0x100B, 1,  "Engine oil temperature",-40.0f),
    CAN_VAR_INTAKE_AIR_TEMP((short) 0x100C, 1,  "Intake air temperature",-40.0f),
    CAN_VAR_AMBIENT_AIR_TEMP((short) 0x100D, 1,  "Ambient air temperature",-40.0f),
    CAN_VAR_PERCENT_TORQUE_DEMANDED((short) 0x100E, 1,  "Engine percent load at current speed Driver’s demand engine – percent torque",1.0f),
    /**
     * The torque tags subtract 125 from the raw value: raw 200 prints "75.00%".
     */
    CAN_VAR_PERCENT_TORQUE((short) 0x100F, 1,  "Actual engine percent torque",-125.0f),
    CAN_VAR_RETARDER_PERCENT_TORQUE((short) 0x1010, 1,  "Actual retarder – percent torque",-125.0f),
    CAN_VAR_RETARDER_TORQUE_MODE((short) 0x1011, 1,  "Retarder torque mode",1.0f),
    /**
     * Raw 255 times this scale rounds to "100.00 %" under the two-decimal format.
     */
    CAN_VAR_THROTTLE((short) 0x1012, 1,  "Accelerator pedal position",0.39215687f),
    CAN_VAR_SERVICE_BRAKE((short) 0x1013, 2,  "Service Brake Air pressure circuit 1/2",-1.0f),
    CAN_VAR_DIESEL_EXH_FLID_TANK((short) 0x1014, 1,  "After treatment 1 Diesel Exhaust Fluid Tank 1 Level",0.4f),
    CAN_VAR_CC_PTO_CLU_BRA_AUX((short) 0x1015, 2,  "Cruise control active, PTO state, Clutch switch and Brake switch Auxiliary Input Status",-1.0f),
    CAN_VAR_TELLTALE_STATUS((short) 0x1016, 60,  "Telltale Status",-1.0f),
    CAN_VAR_TOTAL_VEHICLE_WEIGHT((short) 0x1017, 2,  "Gross Combination Vehicle Weight",10.0f),
    CAN_VAR_AXLE_WEIGHT((short) 0x1018, -1,  "Axle Weight",-1.0f),
    CAN_VAR_SERVICE_DIST((short) 0x1019, 2,  "Service Distance",-1.0f),
    CAN_VAR_VEHICLE_ID((short) 0x101A, -1,  "Vehicle identification Number",-1.0f),
    CAN_VAR_DRIVER_ID((short) 0x101B, -1,  "Driver 1/2 identification",-1.0f),
    CAN_VAR_DRIVER_STATUS((short) 0x101C, 4,  "Driver 1/2 working State, Driver 1/2 card, Driver 1/2 time related states",-1.0f),
    CAN_VAR_VEHICLE_OVER_SPEED((short) 0x101D, 1,  "Vehicle overspeed",-1.0f),
    CAN_VAR_SYS_EVENT((short) 0x101E, 1,  "System Event",-1.0f),
    CAN_VAR_SW_VERSION((short) 0x101F, 4,  "CAN Sw-version supported",-1.0f),
    CAN_VAR_DISTANCE_MIL((short) 0x1020, 2,  "Distance travelled while MIL is activated",1.0f),
    CAN_VAR_TIME_MIL((short) 0x1021, 2,  "Minutes run by the engine while MIL activated",1.0f),
    CAN_VAR_CURRENT_GEAR((short) 0x1022, 1,  "Current Gear",1.0f),
    CAN_VAR_ENGINE_OIL_PRESSURE((short) 0x1023, 1,  "Oil Pressure",4.0f),
    /**
     * The int literal 2 widens to the float 2.0, so boost pressure takes the multiplier branch:
     * raw 50 prints "100.00kPa".
     */
    CAN_VAR_BOOST_PRESSURE((short) 0x1024, 1,  "Boost Pressure",2),
    CAN_VAR_PARTIAL_DISTANCE((short) 0x1025, 4,  "High resolution vehicle distance",1.0f),
    CAN_VAR_ENGINE_ELAPSED_TIME((short) 0x1026, 4,  "Engine hours of operation",0.05f),
    CAN_VAR_DISTANCE_SINCE_LP((short) 0x1027, 4,  "Engine hours of operation",1.0f),
    CAN_VAR_EXT_DISTANCE((short) 0x1064, 4,  "High resolution total vehicle distance",5.0f),
    CAN_VAR_CAN_ERROR_STATUS((short) 0x1064, -1,  "CAN Error status",-1.0f),
    OPEN_VAR_CURRENT_DATE((short) 0x000D, 2,  "OPEN_VAR_CURRENT_DATE",-1.0f),
    /**
     * Open variables with scale 0 match none of the branches in formatValue, so they print as an
     * empty string.
     */
    OPEN_VAR_GPS_STATUS((short) 0x0014, 1,  "OPEN_VAR_GPS_STATUS",0),
    OPEN_VAR_GPS_SPEED((short) 0x0018, 2,  "OPEN_VAR_GPS_SPEED",0.00390625f),
    OPEN_VAR_IGNITION_STATUS((short) 0x001B, 1,  "OPEN_VAR_IGNITION_STATUS",0f),
    OPEN_VAR_MOTION_STATUS((short) 0x0020, 1,  "OPEN_VAR_MOTION_STATUS",0),
    OPEN_VAR_MSG_BUFFER_STATUS((short) 0x0021, 1,  "OPEN_VAR_MSG_BUFFER_STATUS",0),
    OPEN_VAR_GPS_INFO((short) 0x0022, 20,  "OPEN_VAR_GPS_INFO",-1.0f),
    OPEN_VAR_MALFUNCTION_STATUS((short) 0x0023, 2,  "OPEN_VAR_MALFUNCTION_STATUS",0),
    /**
     * Fallback returned by fromCode for any tag that no other constant lists.
     */
    CAN_VAR_UNKNOWN((short) 0x00, 0,  "-",0.0f);

    /**
     * The tag value that fromCode compares against the reading's tag.
     */
    private short code;
    private int length;
    private String description;
    /**
     * Read by formatValue through getScale, both as a multiplier and as a marker that picks the
     * decoding branch.
     */
    private float scale;

    private CanVar(short code, int length, String description, float scale) {
      this.code = code;
      this.length = length;
      this.description = description;
      this.scale = scale;
    }

    /**
     * Scans the constants in declaration order and returns the first one whose code equals the
     * tag. A tag listed twice, such as 0x1064, therefore resolves to the earlier entry.
     */
    public static CanVar fromCode(short code) {
      for (CanVar e: CanVar.values()) {
        if (code == e.code){
          return e;
        }
      }
      return CAN_VAR_UNKNOWN;
    }

    public float getScale(){
      return this.scale;
    }
  }

  /**
   * Set once in the constructor from the tag. It drives the scale dispatch and unit suffix in
   * formatValue, while the string branch compares the raw tag directly.
   */
  private CanVar varType;

  public CanVar getVarType(){
    return varType;
  }

  /**
   * Stays false exactly when the constructor discarded the payload, so both formatValue and
   * toString test it before touching value.
   */
  private boolean valid;

  /**
   * The tag is passed to DataItem and also mapped to a CanVar. Only the index decides validity;
   * the payload itself is not checked against the length the tag expects.
   */
  public CanReading(short tag, int index, byte[] value) {
    super(tag);
    this.index = index;
    this.varType = CanVar.fromCode(tag);

    // Indices 0 and 0xFFFF mark an invalid reading
    if (index != 0 && index != 0xFFFF) {
      this.valid = true;
      this.value = value;
    } else {
      this.valid = false;
      this.value = null;
    }
  }

  /**
   * Builds the display text in three steps. It returns "-" when the reading is invalid, then
   * branches on the scale sign, and for -1 branches again on the raw tag. Any scale or tag that no
   * branch handles leaves the initial empty string.
   */
  public String formatValue(){

    String result = "";
    // An invalid reading prints "-". Tag-specific decoding below expects a payload of the length
    // that tag uses.
    if (!this.valid) {
      result = "-";
    } else {
      // Every positive scale uses the same formula. The chain below only picks a unit suffix, and
      // types not listed get no suffix.
      if (this.getVarType().getScale() > 0) {
        String suffix = "";
        if (this.getVarType() == CAN_VAR_BATTERY_VOLTAGE) {
          suffix = " mV";
        } else if (this.getVarType() == CAN_VAR_TACSPEED || this.getVarType() == CAN_VAR_SPEED
                || this.getVarType() == OPEN_VAR_GPS_SPEED
                ) {
          suffix = " Km/h";
        } else if (this.getVarType() == CAN_VAR_RPM ) {
          suffix = " RPM";
        } else if (this.getVarType() == CAN_VAR_DISTANCE
                || this.getVarType() == CAN_VAR_PARTIAL_DISTANCE
                || this.getVarType() == CAN_VAR_DISTANCE_SINCE_LP
                || this.getVarType() == CAN_VAR_EXT_DISTANCE) {
          suffix = " m";
        } else if (this.getVarType() == CAN_VAR_ENGINE_TOTAL_HOURS
                || this.getVarType() == CAN_VAR_ENGINE_ELAPSED_TIME) {
          suffix = " h";
        } else if (this.getVarType() == CAN_VAR_INSTANT_FUEL_ECO) {
          suffix = " km/l";
        } else if (this.getVarType() == CAN_VAR_TOTAL_FUEL_USED) {
          suffix = " l";
        } else if (this.getVarType() == CAN_VAR_FUEL_RATE) {
          suffix = " l/h";
        } else if (this.getVarType() == CAN_VAR_PERCENT_TORQUE_DEMANDED
                || getVarType() == CAN_VAR_RETARDER_TORQUE_MODE
                || getVarType() == CAN_VAR_THROTTLE
                || getVarType() == CAN_VAR_DIESEL_EXH_FLID_TANK) {
          suffix = " %";
        } else if (this.getVarType() == CAN_VAR_TOTAL_VEHICLE_WEIGHT) {
          suffix = " Kg";
        } else if (this.getVarType() == CAN_VAR_DISTANCE_MIL) {
          suffix = " Km";
        } else if (this.getVarType() == CAN_VAR_TIME_MIL) {
          suffix = " min";
        } else if (this.getVarType() == CAN_VAR_ENGINE_OIL_PRESSURE
                || this.getVarType() == CAN_VAR_BOOST_PRESSURE) {
          suffix = "kPa";
        }

        // The raw value is multiplied by the scale and formatted to two decimals; String.format
        // uses the default locale, so the decimal separator can differ. For example, engine hours
        // raw 2000 times 0.05 gives "100.00 h".
        result = String.format("%.02f", this.getLongValue() * this.getVarType().getScale()) + suffix;
      } else if (this.getVarType().getScale() == -125.0f) {
        // An offset, not a multiplier, because the scale here is negative.
        result = String.format("%.02f", this.getLongValue() - 125.0f) + "%";
      } else if (this.getVarType().getScale() == -40.0f) {
        result = String.format("%.02f", this.getLongValue() - 40.0f) + "°C";
      } else if (this.getVarType().getScale() == -1.0f) { // Strings

        // String protocol
        if (this.getTag() == 0x1000) {
          // Only protocol codes 1 to 3 have names; any other raw value prints "-".
          switch ((int) this.getLongValue()) {
            case 1:
              result = "CAN não encontrado";
              break;
            case 2:
              result = "FMS / J1939";
              break;
            case 3:
              result = "OBD / ISO15765";
              break;
            default:
              result = "-";
              break;
          }

          // String sensor combustivel
        } else if (this.getTag() == 0x1006) {

          result = "";

          // The layout is a mode byte followed by one byte per tank, so at least three bytes are
          // needed.
          byte[] bdata = this.getValue();
          // Masking with 0xFF reads each tank byte as 0 to 255 instead of a signed value.
          short tank1 = (short) (bdata[1] & 0x00FF);
          short tank2 = (short) (bdata[2] & 0x00FF);

          // Variacao em %
          if (bdata[0] == 0) {
            // In mode 0 each tank byte counts in 0.4% steps, so raw 200 gives "80.00%". A byte of
            // 0xFF prints "-".
            result += "tanque 1: " + ((bdata[1] == (byte)0xFF) ? "-" : (String.format("%.02f", tank1 * 0.4f) + "%")) + " | tanque 2: " + ((bdata[2] == (byte)0xFF) ? "-" : (String.format("%.02f", tank2 * 0.4f) + "%"));
            // Litros
          } else if (bdata[0] == 1) {
            // In mode 1 the tank byte is printed as whole litres; any mode other than 0 or 1 turns
            // the whole result into "erro".
            result += "tanque 1: " + ((bdata[1] == (byte)0xFF) ? "-" : (tank1 + "l")) + " | tanque 2: " + ((bdata[2] == (byte)0xFF) ? "-" : (tank2 + "l"));
          } else {
            result = "erro";
          }

          // Freio de ar
        } else if (this.getTag() == 0x1013) {
          byte[] bytes = this.getValue();
          // Each circuit is one unsigned byte in steps of 8 kPa: raw 100 gives 800kPa. 0xFF prints
          // "-".
          result = "Circuito 1: " + ((bytes[0] == (byte) 0xFF) ? "-" : ((bytes[0] & 0xFF) * 8)) + "kPa ," +
              "Circuito 2: " + ((bytes[1] == (byte) 0xFF) ? "-" : ((bytes[1] & 0xFF) * 8)) + "kPa";

          // Informacao CC, etc
        } else if (this.getTag() == 0x1015) {
          // Only the low 16 bits hold the flags: cruise control in bits 0-1, brake in bits 4-5,
          // clutch in bits 6-7 and PTO in bits 8-12. Value 0x0511 decodes as cruise on, brake
          // pressed, clutch released and PTO engaged.
          short value = (short) (this.getLongValue() & 0x0000FFFF);
          int mask, masked;

          // Cruise control
          result = "";
          mask = 0x03; //"00000011";
          masked = value & mask;

          switch (masked) {
            case 0x00:
              result = result + "Cruise control: deslidado\n";
              break;
            case 0x01:
              result = result + "Cruise control: ligado\n";
              break;
            default:
              result = result + "Cruise control: -\n";
              break;
          }
          // The brake state is compared with its bits left in place, so 0x10 means a field value
          // of 1.
          mask = 0x30; //"00110000";
          masked = value & mask;

          result = result + "Pedal de freio: ";
          switch (masked) {
            case 0x00:
              result = result + "não acionado\n";
              break;
            case 0x10:
              result = result + "acionado\n";
              break;
            default:
              result = result + "-\n";
              break;
          }

          mask = 0xC0; //"11000000";
          masked = value & mask;

          result = result + "Pedal de embreagem: ";
          switch (masked) {
            case 0x00:
              result = result + "não acionado\n";
              break;
            case 0x40:
              result = result + "acionado\n";
              break;
            default:
              result = result + "-\n";
              break;
          }

          // The PTO field is compared unshifted: 0x500 is state 5 and 0x1F00 is all five bits set.
          mask = 0x1F00; //"00011111 00000000";
          masked = value & mask;

          result = result + "PTO: ";
          switch (masked) {
            case 0x00:
              result = result + "não acionado\n";
              break;
            case 0x500:
              result = result + "acionado\n";
              break;
            case 0x1F00:
              result = result + "não disponível\n";
              break;
            default:
              result = result + "-\n";
              break;
          }

          //Telltale status
        } else if (this.getTag() == 0x1016) {

          result = "";

          // Position i names the indicator whose state is in payload byte i. The loop below pairs
          // them by index, so the order of this list must match the payload.
          String nomeTelltale[] = {
              "Ar condicionado",
              "Farol alto",
              "Farol baixo",
              "Luzes de Direção",
              "Luzes de Emergência",
              "Provision for the disabled or handicapped persons",
              "Freio de estacionamento (Freio de Mão)",
              "Falha no sistema de freios",
              "Hatch open",
              "Nível de Combustível",
              "Temperatura do líquido de arrefecimento do motor",
              "Condição de carregamento da bateria",
              "Nível de óleo do motor",
              "Luzes Laterais",
              "Farol de neblina dianteiro",
              "Farol de neblina traseiro",
              "Pré-aquecimento (remoto) do motor ou da cabine",
              "MIL",
              "Revisão",
              "Temperatura do fluído da transmissão",
              "Falha na transmissão",
              "Falha no ABS",
              "Pastilhas de freio gastas",
              "Líquido do limpador de para-brisas",
              "Falha nos pneus",
              "Falha geral",
              "temperature Temperatura do óleo do motor",
              "Nível do óleo do motor",
              "Nível do líquido de arrefecimento do motor",
              "Nível do fluído de direção",
              "Falha na direção",
              "Controle de altura",
              "Freio auxiliar (freio motor)",
              "Falha no sistema de emissão do motor",
              "Indicador do Controle Eletrônico de Estabilidade",
              "Luzes de freio",
              "Articulation",
              "Stop Request",
              "Pram request",
              "Freio de parada de ônibus",
              "AdBlue level",
              "Raising",
              "Lowering",
              "Kneeling",
              "Temperatura do compartimento do motor",
              "Pressão de ar auxiliar",
              "Filtro de ar entupido",
              "Pressão diferencial do filtro de combustível",
              "Cinto de Segurança",
              "EBS",
              "Aviso de mudança de faixa",
              "Sistema avançado de freio de emergência",
              "ACC",
              "Trailer conectado",
              "ABS do Trailer 1,2",
              "Airbag",
              "EBS Trailer 1,2",
              "Indicação do tacógrafo",
              "Controle Eletrônico de Estabilidade desligado",
              "Aviso de mudança de faixa desligado"
          };

          byte[] value = this.getValue();
          // Reads exactly 60 payload bytes, which matches this tag's declared length; a shorter
          // payload throws an index exception.
          for (int i = 0; i < 60; i++) {
            result = result + nomeTelltale[i];
            // Each byte is a state code. Codes 0-3 and 7 have names, and every other value prints
            // "NU".
            switch (value[i]) {
              case 0x00:
                result = result + ": desligado (condição OK).\n";
                break;
              case 0x01:
                result = result + ": condição vermelha.\n";
                break;
              case 0x02:
                result = result + ": condição amarela.\n";
                break;
              case 0x03:
                result = result + ": condição info.\n";
                break;
              case 0x07:
                result = result + ": informação não disponível.\n";
                break;
              default:
                result = result + ": NU.\n";
                break;
            }
          }

          // Carga eixos
        } else if (this.getTag() == 0x1018) {
          byte[] bytes = this.getValue();
          // Each axle takes three bytes (a one-byte axle number and a two-byte weight), so the
          // entry count is the payload length divided by 3.
          byte numAxes = (byte) ((byte) bytes.length / 3);
          ByteBuffer buffer = ByteBuffer.wrap(this.getValue()).order(ByteOrder.BIG_ENDIAN);
          result = "";
          for (int i = 0; i < numAxes; i++) {
            byte axle = buffer.get();
            // The weight is read as unsigned big-endian in half steps: bytes 01 03 E8 give axle 1
            // with weight 1000 × 0.5 = 500.0.
            int weight = buffer.getShort() & 0x0000FFFF;
            result = result + "Peso no Eixo " + axle + ": " + (weight * 0.5);
          }
        }
        // Distância para serviço
        else if (this.getTag() == 0x1019) {
          long distancia;
          // The raw value is offset by 32127 and counted in 5 km steps, so raw 32327 gives
          // "1000km"; raw values below 32127 come out negative.
          distancia = this.getLongValue() * 5 - 32127*5;
          result = distancia + "km";
        }
        // Vehicle identification Number
        else if (this.getTag() == 0x101A) {
          try {
            // UTF-8 is a charset every Java platform must support, so this catch does not run in
            // practice and result would only stay empty if it did.
            result = new String(this.getValue(), "UTF-8");
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
        }
        // Driver identification
        else if (this.getTag() == 0x101B) {
          try {
            result = new String(this.getValue(), "UTF-8");
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
        }
        else if (this.getTag() == 0x101C) {
          // The payload holds two big-endian 16-bit words, one per driver, and each is decoded
          // separately.
          ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN);
          short driver1 = buffer.getShort();
          short driver2 = buffer.getShort();

          result = "Motorista 1: ";
          // The all-ones word marks a driver with no data, and it prints "-" instead of being
          // decoded.
          if (driver1 == (short) 0xFFFF) {
            result = result + "-";
          } else {
            result = result + (describeDriverState(driver1));
          }

          result = result + "Motorista 2: ";
          if (driver2 == (short) 0xFFFF) {
            result = result + "-";
          } else {
            result = result + (describeDriverState(driver2));
          }
        } else if (this.getTag() == 0x101D) {

          // Only bit 0 of the lowest byte is tested; all other bits are ignored.
          if ((((byte) this.getLongValue()) & 0x0001) == 0) {
            result = "não excedeu limite.";
          } else {
            result = "excedeu limite.";
          }
        } else if (this.getTag() == 0x101E) {

          if ((((byte) this.getLongValue()) & 0x0001) == 0) {
            result = "sem evento.";
          } else {
            result = "ocorreu um evento.";
          }
        } else if (this.getTag() == 0x101F) {
          ByteBuffer buffer = ByteBuffer.wrap(this.getValue()).order(ByteOrder.BIG_ENDIAN);
          // Each byte is printed as a signed major and minor number, so bytes 01 05 give "1.5".
          result = buffer.get() + "." + buffer.get();
        }
        // Open data
        // Data
        else if (this.getTag() == 0x000D) {
          ByteBuffer buffer = ByteBuffer.wrap(this.getValue()).order(ByteOrder.BIG_ENDIAN);
          // The first four payload bytes are read as one big-endian int and handed to GpsDateTime,
          // whose toString supplies the text.
          int ts = buffer.getInt();

          GpsDateTime datetime = new GpsDateTime(ts);

          result = datetime.toString();
        }
        // GPS fix
        else if (this.getTag() == 0x0022) {
          GpsFix fix = new GpsFix();
          // GpsFix parses the whole payload, and the text is built from the latitude, longitude
          // and DOP it exposes afterwards.
          fix.decode(this.getValue());
          result = "Lat: " + fix.getLatitude().toDecimal() + " | Long: " + fix.getLongitude().toDecimal() + "| " + fix.getDop().toString();
        }
      }
    }
    return result;
  }

  public boolean isValid() {
    return valid;
  }

  /**
   * Splits one driver word into three unshifted bit fields: time state in bits 0-3, card in bits
   * 4-5 and working state in bits 6-8. It joins their descriptions with " | ". For example, 0x00D2
   * gives time state 2, card present and "Dirigindo".
   */
  private String describeDriverState(short state) {

    String result;
    int mask, masked;

    // Time related states
    result = "";
    // Time state codes 7 to 13 have no name and print "NU".
    mask = 0x0F; //"00001111";
    masked = state & mask;
    switch (masked) {
      case 0:
        result = result + "Status de tempo: normal.";
        break;
      case 1:
        result = result + "Status de tempo: 15 minutos antes de 4 horas e meia.";
        break;
      case 2:
        result = result + "Status de tempo: alcançou 4 horas e meia.";
        break;
      case 3:
        result = result + "Status de tempo: 15 minutos antes de 9 horas.";
        break;
      case 4:
        result = result + "Status de tempo: alcançou 9 horas.";
        break;
      case 5:
        result = result + "Status de tempo: 15 minutos antes de 16 horas.";
        break;
      case 6:
        result = result + "Status de tempo: alcançou 16 horas.";
        break;
      case 14:
        result = result + "Status de tempo: erro.";
        break;
      case 15:
        result = result + "Status de tempo: não disponível.";
        break;
      default:
        result = result + "Status de tempo: NU.";
        break;
    }

    // Cartao
    result = result + " | Cartão: ";
    // The card field is compared unshifted: 0x10 is value 1, and values 2 and 3 print "NU".
    mask = 0x30; // "00110000";
    masked = state & mask;
    switch (masked) {
      case 0x00:
        result = result + "ausente.";
        break;
      case 0x10:
        result = result + "presente.";
        break;
      default:
        result = result + "NU.";
        break;
    }

    // Estado do driver
    result = result + " | Status do motorista: ";
    // The three-bit working state is compared unshifted. Field values 4 and 5 (0x100 and 0x140)
    // have no name and print "NU".
    mask = 0x1C0; // "111000000";
    masked = state & mask;
    switch (masked) {
      case 0x00:
        result = result + "Em descanso.";
        break;
      case 0x040:
        result = result + "Motorista disponível.";
        break;
      case 0x080:
        result = result + "Em trabalho.";
        break;
      case 0x0C0:
        result = result + "Dirigindo.";
        break;
      case 0x180:
        result = result + "Erro.";
        break;
      case 0x1C0:
        result = result + "Não disponível.";
        break;
      default:
        result = result + "NU.";
        break;
    }

    return result;
  }

  @Override
  public String toString() {
    // Falls back to an empty string when the BigInteger constructor rejects the payload, as it
    // does for a zero-length array.
    String valueStr = "";
    if (!this.valid) {
      valueStr = "NULL";
    } else {
      try {
        // The bytes are read as one big-endian two's-complement number: {0x01, 0x00} gives "256"
        // and {0xFF} gives "-1".
        valueStr = new BigInteger(value).toString();
      } catch (NumberFormatException e) {

      }
    }
    return "ID: " + this.tag + "|" + "DATA: " + valueStr;
  }

}
