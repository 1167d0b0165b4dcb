// Stand-in for the host platform's log factory: logs go to java.util.logging under the class name.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        return new JulLog(Logger.getLogger(owner.getName()));
    }

    private static final class JulLog implements Log {

        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String message) {
            logger.log(Level.INFO, message);
        }

        @Override
        public void info(String message, Object... args) {
            logger.log(Level.INFO, fill(message, args));
        }

        @Override
        public void info(String message, Throwable error) {
            logger.log(Level.INFO, message, error);
        }

        @Override
        public void error(String message) {
            logger.log(Level.SEVERE, message);
        }

        @Override
        public void error(Throwable error) {
            logger.log(Level.SEVERE, String.valueOf(error), error);
        }

        @Override
        public void error(String message, Throwable error) {
            logger.log(Level.SEVERE, message, error);
        }

        private static String fill(String message, Object[] args) {
            if (message == null || args == null) {
                return message;
            }
            StringBuilder out = new StringBuilder();
            int from = 0;
            for (Object arg : args) {
                int at = message.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                out.append(message, from, at).append(arg);
                from = at + 2;
            }
            return out.append(message.substring(from)).toString();
        }
    }
}
