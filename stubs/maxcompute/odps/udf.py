# Stand-in for MaxCompute's Python UDF module `odps.udf`, with the members the project's UDTFs use:
# `annotate` records the signature ("in,types->out,types"), `BaseUDTF.forward` emits one row.
# The stand-in service (../engine.py) sets `_collector` on each UDTF object and reads
# `_signature` from its class.


def annotate(signature):
    def mark(cls):
        cls._signature = signature
        return cls
    return mark


class BaseUDTF(object):
    def forward(self, *values):
        self._collector(values)

    def close(self):
        pass
