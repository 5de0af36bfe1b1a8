#!/usr/bin/env python3
"""Writes the placeholder models, labels and dictionary under src/main/assets/lane/models/.

The trained weights are the product's own and are not in these sources. Each file here keeps the
exact input/output contract its callers check and no learned behaviour:
- ppocrv6_det_infer.onnx: [1,3,H,W] -> [1,1,H,W], text probability = sigmoid(-5 * mean channel),
  so dark print on light paper is foreground and blank paper is not.
- ppocrv6_rec_infer.onnx: [N,3,48,W] -> [N,W/8,18710], the CTC blank (class 0) at every step.
- cell classifiers: [N,3,S,S] -> [N,classes], equal logits for every class.
Dependency-free: the ONNX protobuf is encoded by hand. Run: python3 build/make_models.py
"""
import json
import os
import struct

OUT = os.path.join(os.path.dirname(__file__), "..", "src", "main", "assets", "lane", "models")


def varint(n):
    out = bytearray()
    n &= (1 << 64) - 1
    while True:
        b = n & 0x7F
        n >>= 7
        if n:
            out.append(b | 0x80)
        else:
            out.append(b)
            return bytes(out)


def key(field, wire):
    return varint(field << 3 | wire)


def f_int(field, n):
    return key(field, 0) + varint(n)


def f_bytes(field, data):
    if isinstance(data, str):
        data = data.encode()
    return key(field, 2) + varint(len(data)) + data


def f_float(field, x):
    return key(field, 5) + struct.pack("<f", x)


FLOAT, INT64 = 1, 7


def tensor(name, dims, data_type, raw):
    return b"".join(f_int(1, d) for d in dims) + f_int(2, data_type) + f_bytes(8, name) + f_bytes(9, raw)


def floats(name, dims, values):
    return tensor(name, dims, FLOAT, struct.pack("<%df" % len(values), *values))


def ints(name, values):
    return tensor(name, [len(values)], INT64, struct.pack("<%dq" % len(values), *values))


def attr_ints(name, values):
    return f_bytes(1, name) + b"".join(f_int(8, v) for v in values) + f_int(20, 7)


def attr_int(name, value):
    return f_bytes(1, name) + f_int(3, value) + f_int(20, 2)


def node(op, inputs, outputs, *attrs):
    return (b"".join(f_bytes(1, i) for i in inputs) + b"".join(f_bytes(2, o) for o in outputs)
            + f_bytes(4, op) + b"".join(f_bytes(5, a) for a in attrs))


def value_info(name, dims):
    shape = b"".join(f_bytes(1, f_bytes(2, d) if isinstance(d, str) else f_int(1, d)) for d in dims)
    return f_bytes(1, name) + f_bytes(2, f_bytes(1, f_int(1, FLOAT) + f_bytes(2, shape)))


def model(name, nodes, inits, inp, out):
    graph = (b"".join(f_bytes(1, n) for n in nodes) + f_bytes(2, name)
             + b"".join(f_bytes(5, t) for t in inits) + f_bytes(11, inp) + f_bytes(12, out))
    return (f_int(1, 8) + f_bytes(2, "torromex-placeholder") + f_bytes(7, graph)
            + f_bytes(8, f_bytes(1, "") + f_int(2, 13)))


def det():
    nodes = [node("ReduceMean", ["x"], ["mean"], attr_ints("axes", [1]), attr_int("keepdims", 1)),
             node("Mul", ["mean", "k"], ["z"]),
             node("Sigmoid", ["z"], ["prob"])]
    return model("det", nodes, [floats("k", [], [-5.0])],
                 value_info("x", [1, 3, "h", "w"]), value_info("prob", [1, 1, "h", "w"]))


def rec(classes=18710):
    bias = [0.0] * classes
    bias[0] = 1.0
    nodes = [node("AveragePool", ["x"], ["pool"], attr_ints("kernel_shape", [48, 8]), attr_ints("strides", [48, 8])),
             node("ReduceMean", ["pool"], ["steps"], attr_ints("axes", [1]), attr_int("keepdims", 1)),
             node("Reshape", ["steps", "shape"], ["col"]),
             node("Mul", ["col", "zero"], ["nil"]),
             node("Add", ["nil", "bias"], ["logits"])]
    inits = [ints("shape", [0, -1, 1]), floats("zero", [], [0.0]), floats("bias", [classes], bias)]
    return model("rec", nodes, inits, value_info("x", ["n", 3, 48, "w"]), value_info("logits", ["n", "t", classes]))


def classifier(inp, side, classes):
    nodes = [node("ReduceMean", [inp], ["mean"], attr_ints("axes", [1, 2, 3]), attr_int("keepdims", 0)),
             node("Reshape", ["mean", "shape"], ["col"]),
             node("Mul", ["col", "zero"], ["nil"]),
             node("Add", ["nil", "bias"], ["logits"])]  # + 0 turns a -0 into 0
    inits = [ints("shape", [-1, 1]), floats("zero", [], [0.0]), floats("bias", [classes], [0.0] * classes)]
    return model("cells", nodes, inits, value_info(inp, ["batch", 3, side, side]),
                 value_info("logits", ["batch", classes]))


def codes(n, blank):
    plain = ["%s%d" % (chr(ord("A") + i // 24), i % 24 + 1) for i in range(431)]
    return json.dumps(plain[:n - 1] + [blank]) + "\n"


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {
        "ppocrv6_det_infer.onnx": det(),
        "ppocrv6_rec_infer.onnx": rec(),
        "cellcnn_v10c.onnx": classifier("cells", 96, 229),
        "color_cnn5.onnx": classifier("input", 48, 229),
        "paired_response_primary_v14.onnx": classifier("cells", 96, 296),
        "paired_response_secondary_v17.onnx": classifier("cells", 96, 432),
        "cellcnn_codes.json": codes(229, "BLANK").encode(),
        "paired_response_primary_codes.json": codes(296, "__BLANK__").encode(),
        "paired_response_secondary_codes.json": codes(432, "__BLANK__").encode(),
        # 18708 entries: the printable ASCII characters, then CJK ideographs from U+4E00.
        "ppocrv6_dict.txt": "".join(
            c + "\n" for c in [chr(i) for i in range(0x21, 0x7F)] + [chr(0x4E00 + i) for i in range(18708 - 94)]
        ).encode(),
    }
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
