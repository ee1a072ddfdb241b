# Stand-in for the `odps` package that MaxCompute's Python UDF runtime provides; only `odps.udf`
# (udf.py beside this file) is here, for the UDTFs the stand-in service runs.
