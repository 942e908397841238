/*
 * Converts objects to Base64 text through Java serialization and back again, logging any failure
 * and rethrowing it wrapped in a KDBizException.
 */
package kd.mmc.mps.mservice.planengine.integrate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DataTranslator {

    private static final Log logger = LogFactory.getLog(DataTranslator.class);

    /**
     * The whole object graph must be Serializable. The stream is flushed before the buffer is read
     * so that all written bytes get encoded.
     */
    public String serialize(Object obj) {
        try (ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
             ObjectOutputStream objWriter = new ObjectOutputStream(outBuffer)) {
            objWriter.writeObject(obj);
            objWriter.flush();
            return Base64.getEncoder().encodeToString(outBuffer.toByteArray());
        } catch (Throwable ex) {
            logger.error("mpsrunner-exception", ex);
            throw new KDBizException(new ErrorCode("MPS_SERIALIZER_FAILED", "error msg: %s"),new Object[]{ex.getMessage(), ex.getStackTrace()});
        }
    }

    /**
     * Invalid Base64, corrupt data, a null string, or a result not of the requested class all land
     * in the catch, because it takes every Throwable, including the ClassCastException from cast.
     */
    public <T> T deserialize(String data, Class<T> clazz) {
        try (ByteArrayInputStream inBuffer = new ByteArrayInputStream(Base64.getDecoder().decode(data));
             ObjectInputStream objReader = new ObjectInputStream(inBuffer)) {
            return clazz.cast(objReader.readObject());
        } catch (Throwable ex) {
            logger.error("mpsrunner-exception", ex);
            throw new KDBizException(new ErrorCode("CREATE_DESERIALIZER_FAILED", "error msg: %s"),new Object[]{ex.getMessage(), ex.getStackTrace()});
        }
    }
}
