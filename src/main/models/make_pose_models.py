#!/usr/bin/python3
"""Writes the stand-in pose models to src/main/assets/naap-pose/ (run with Debian's python3-onnx).

The real RTMDet-nano person detector and RTMPose-s/-t (body7) are not served by any registry and
cannot be trained here. These graphs keep their input/output names, shapes and layouts and compute
their output from the input pixels: bright pixels (mean RGB > 128) on a dark ground are the person.
 - detector: input [1,3,320,320] (BGR, mmdet normalisation) -> dets [1,1,5] (x0,y0,x1,y1,score:
   the extent of the bright pixels, score = brightest pixel / 255), labels [1,1] (0 = person).
 - pose: input [1,3,256,192] (RGB, mmpose normalisation) -> simcc_x [1,17,384], simcc_y [1,17,512]:
   the 17 COCO keypoints at fixed places within the bright extent, as peaks in the SimCC bins
   (2 bins per pixel), peak height = brightest pixel / 255.
"""
import os
import numpy as np
from onnx import TensorProto, checker, helper, numpy_helper, save

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "assets", "naap-pose")
# Relative (x, y) of each COCO17 keypoint in the figure's extent (the person's left is image right).
REL = [(.50, .08), (.55, .05), (.45, .05), (.60, .07), (.40, .07), (.75, .22), (.25, .22),
       (.85, .38), (.15, .38), (.90, .52), (.10, .52), (.65, .55), (.35, .55), (.65, .76),
       (.35, .76), (.65, .96), (.35, .96)]


class Graph:
    def __init__(self):
        self.nodes, self.inits, self.n = [], [], 0

    def const(self, value, dtype=np.float32):
        self.n += 1
        name = "c%d" % self.n
        self.inits.append(numpy_helper.from_array(np.asarray(value, dtype), name))
        return name

    def op(self, kind, *inputs, out=None, **attrs):
        self.n += 1
        out = out or "t%d" % self.n
        self.nodes.append(helper.make_node(kind, list(inputs), [out], **attrs))
        return out

    def brightness(self, mean, std):
        """Mask [1,H,W] of bright pixels and the brightest pixel / 255 ([1])."""
        px = self.op("Add", self.op("Mul", "input", self.const(np.reshape(std, (1, 3, 1, 1)))),
                     self.const(np.reshape(mean, (1, 3, 1, 1))))
        gray = self.op("ReduceMean", px, axes=[1], keepdims=0)
        mask = self.op("Cast", self.op("Greater", gray, self.const(128.0)), to=TensorProto.FLOAT)
        top = self.op("ReduceMax", self.op("Mul", mask, gray), axes=[1, 2], keepdims=0)
        return mask, self.op("Div", top, self.const(255.0))

    def extent(self, mask, axis, n):
        """First bright index and last bright index + 1 along axis (2 = x, 1 = y), each [1]."""
        profile = self.op("ReduceMax", mask, axes=[3 - axis], keepdims=0)  # [1, n]
        hi = self.op("ReduceMax", self.op("Mul", profile, self.const(np.arange(1, n + 1))), axes=[1], keepdims=0)
        back = self.op("ReduceMax", self.op("Mul", profile, self.const(np.arange(n, 0, -1))), axes=[1], keepdims=0)
        return self.op("Sub", self.const([float(n)]), back), hi

    def save(self, name, inputs, outputs):
        graph = helper.make_graph(self.nodes, name, inputs, outputs, self.inits)
        model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 17)],
                                  producer_name="make_pose_models.py")
        model.ir_version = 8
        checker.check_model(model)
        save(model, os.path.join(OUT, name))


def detector():
    g = Graph()
    mask, score = g.brightness([103.53, 116.28, 123.675], [57.375, 57.12, 58.395])
    x0, x1 = g.extent(mask, 2, 320)
    y0, y1 = g.extent(mask, 1, 320)
    row = g.op("Concat", x0, y0, x1, y1, score, axis=0)
    g.op("Reshape", row, g.const([1, 1, 5], np.int64), out="dets")
    g.op("Cast", g.op("Reshape", g.op("Mul", score, g.const(0.0)), g.const([1, 1], np.int64)),
         to=TensorProto.INT64, out="labels")
    g.save("rtmdet-nano-person-320.onnx",
           [helper.make_tensor_value_info("input", TensorProto.FLOAT, [1, 3, 320, 320])],
           [helper.make_tensor_value_info("dets", TensorProto.FLOAT, [1, 1, 5]),
            helper.make_tensor_value_info("labels", TensorProto.INT64, [1, 1])])


def pose(name, sigma):
    g = Graph()
    mask, score = g.brightness([123.675, 116.28, 103.53], [58.395, 57.12, 57.375])
    for axis, size, out in ((2, 192, "simcc_x"), (1, 256, "simcc_y")):
        lo, hi = g.extent(mask, axis, size)
        rel = g.const(np.reshape([r[2 - axis] for r in REL], (17, 1)))
        at = g.op("Add", lo, g.op("Mul", rel, g.op("Sub", hi, lo)))  # [17, 1] pixels
        d = g.op("Sub", g.const(np.arange(size * 2) / 2.0), at)  # bin centre - keypoint [17, bins]
        peak = g.op("Exp", g.op("Mul", g.op("Mul", d, d), g.const(-0.5 / sigma ** 2)))
        g.op("Unsqueeze", g.op("Mul", peak, score), g.const([0], np.int64), out=out)
    g.save(name, [helper.make_tensor_value_info("input", TensorProto.FLOAT, [1, 3, 256, 192])],
           [helper.make_tensor_value_info("simcc_x", TensorProto.FLOAT, [1, 17, 384]),
            helper.make_tensor_value_info("simcc_y", TensorProto.FLOAT, [1, 17, 512])])


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    detector()
    pose("rtmpose-s-body7-256x192.onnx", 1.5)
    pose("rtmpose-t-body7-256x192.onnx", 3.0)
