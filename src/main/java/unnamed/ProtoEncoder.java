/*
 * Holds a shared INSTANCE and, when the class loads, registers two FieldSpecs for MessageType with
 * SchemaRegistry: numbers 1 and 2, both with the DEFAULT policy.
 */
package unnamed;

public final class ProtoEncoder implements Encoder {

   public static final ProtoEncoder INSTANCE = new ProtoEncoder();


   @Override
   public final void encode(Object value, Object sink) {
      if(value == null) {
         EncodeSink context = (EncodeSink)sink;
         throw new NullPointerException();
      }
      throw new ClassCastException();
   }

   static {
      SchemaRegistry.register(SchemaRegistry.fieldFor(MessageType.class, new FieldSpec(1, FieldPolicy.DEFAULT)));
      SchemaRegistry.register(SchemaRegistry.fieldFor(MessageType.class, new FieldSpec(2, FieldPolicy.DEFAULT)));
   }
}
