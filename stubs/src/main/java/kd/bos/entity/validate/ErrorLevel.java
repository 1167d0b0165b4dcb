// Stand-in for the host platform's levels of an operation error.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, FatalError
}
